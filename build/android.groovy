// The Android steps Maven has no plugin for (run by gmavenplus in generate-sources):
// AARs onto the class path, aapt2 resources and R classes, BuildConfig, Robolectric's test config,
// Kotlin-metadata-clean jar copies and the kotlin-android-extensions plugin for the plain compiler.

import org.apache.maven.artifact.DefaultArtifact
import org.objectweb.asm.ClassReader
import org.objectweb.asm.ClassWriter
import org.objectweb.asm.commons.ClassRemapper
import org.objectweb.asm.commons.Remapper

import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

def base = project.basedir
def target = new File(project.build.directory)
def work = new File(target, 'android')
def genR = new File(target, 'generated-sources/r')
work.mkdirs(); genR.mkdirs()
def frameworkRes = '/usr/share/android-framework-res/framework-res.apk'
def appPackage = 'com.syrirex'

def run = { List<String> cmd ->
    def p = new ProcessBuilder(cmd).redirectErrorStream(true).start()
    def out = p.inputStream.text
    if (p.waitFor() != 0) throw new IllegalStateException("${cmd[0..1].join(' ')} failed:\n$out")
}

def unzip = { File zip, File into ->
    if (into.exists()) return into
    def tmp = new File(into.path + '.tmp'); tmp.deleteDir()
    new ZipFile(zip).withCloseable { z ->
        z.entries().each { ZipEntry e ->
            def f = new File(tmp, e.name)
            if (!f.canonicalPath.startsWith(tmp.canonicalPath)) return
            if (e.directory) { f.mkdirs(); return }
            f.parentFile.mkdirs()
            f.withOutputStream { it << z.getInputStream(e) }
        }
    }
    tmp.renameTo(into)
    into
}

// Copies a jar, leaving out the entries that match `drop` and passing classes through `transform`.
def copyJar = { File from, File to, Closure<Boolean> drop, Closure<byte[]> transform ->
    if (to.exists()) return to
    def tmp = new File(to.path + '.tmp')
    tmp.parentFile.mkdirs()
    new ZipFile(from).withCloseable { z ->
        new ZipOutputStream(tmp.newOutputStream()).withCloseable { out ->
            z.entries().each { ZipEntry e ->
                if (e.directory || drop(e.name)) return
                byte[] bytes = z.getInputStream(e).bytes
                if (e.name.endsWith('.class')) bytes = transform(bytes)
                out.putNextEntry(new ZipEntry(e.name)); out.write(bytes); out.closeEntry()
            }
        }
    }
    tmp.renameTo(to)
    to
}

// Kotlin 1.7 refuses class files whose module metadata is newer than 1.8.
def newKotlinMetadata = { File jar ->
    new ZipFile(jar).withCloseable { z ->
        z.entries().find { ZipEntry e ->
            if (!e.name.matches('META-INF/.*\\.kotlin_module')) return false
            def data = new DataInputStream(z.getInputStream(e))
            int n = data.readInt()
            int major = n > 0 ? data.readInt() : 0
            int minor = n > 1 ? data.readInt() : 0
            major > 1 || (major == 1 && minor > 8)
        } != null
    }
}

// stubs/libs: stand-ins for libraries no registry serves; stubs/server: the stand-in server the tests run.
def stubs = new File(base, 'stubs/libs')
if (stubs.exists()) project.addCompileSourceRoot(stubs.path)
def stubServer = new File(base, 'stubs/server')
if (stubServer.exists()) project.addTestCompileSourceRoot(stubServer.path)
project.addCompileSourceRoot(genR.path)

// AARs: classes and bundled jars onto the class path, resources compiled for the link.
def resolved = new LinkedHashSet(project.artifacts)
def libraries = []
def jarHandler = new org.apache.maven.artifact.handler.DefaultArtifactHandler('jar')
jarHandler.addedToClasspath = true
project.artifacts.each { a ->
    if (a.type == 'aar') {
        def dir = unzip(a.file, new File(work, "aar/${a.groupId}-${a.artifactId}-${a.version}"))
        def jars = [new File(dir, 'classes.jar')] + (new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') } ?: [])
        jars.findAll { it.exists() }.eachWithIndex { File jar, int i ->
            def art = new DefaultArtifact(a.groupId, a.artifactId + (i == 0 ? '' : "-lib$i"), a.version, a.scope, 'jar',
                    i == 0 ? null : "lib$i", jarHandler)
            art.file = jar
            resolved << art
        }
        def manifest = new File(dir, 'AndroidManifest.xml')
        def pkg = manifest.exists() ? ((manifest.text =~ /package="([^"]+)"/).with { it.find() ? it.group(1) : '' }) : ''
        def res = new File(dir, 'res')
        def compiled = null
        if (res.exists() && res.list().length > 0) {
            compiled = new File(work, "res/${a.groupId}-${a.artifactId}-${a.version}.zip")
            if (!compiled.exists()) {
                compiled.parentFile.mkdirs()
                run(['aapt2', 'compile', '--legacy', '--dir', res.path, '-o', compiled.path])
            }
        }
        libraries << [pkg: pkg, rtxt: new File(dir, 'R.txt'), compiled: compiled]
    }
}
resolved.each { a ->
    if (a.type == 'jar' && a.file?.name?.endsWith('.jar') && newKotlinMetadata(a.file)) {
        a.file = copyJar(a.file, new File(work, "clean/${a.groupId}-${a.artifactId}-${a.version}.jar"),
                { String n -> n.endsWith('.kotlin_module') }, { it })
    }
}
def oldVerifier = (project.properties['app.oldVerifier'] ?: '').split(',') as Set
resolved.each { a ->
    if (a.type == 'jar' && a.groupId in oldVerifier) {
        // Their Java 7 classes lack the stack map frames that the JVM's verifier needs (Android's
        // dex never reads them); as Java 6 classes they are verified the old way.
        a.file = copyJar(a.file, new File(work, "verify/${a.groupId}-${a.artifactId}-${a.version}${a.classifier ?: ''}.jar"), { false }) { byte[] bytes ->
            if (bytes[7] == 51) bytes[7] = 50
            bytes
        }
    }
}
project.setResolvedArtifacts(resolved)

// The app's resources, linked over the libraries' (the last -R wins).
def appRes = new File(base, 'src/main/res')
def appCompiled = new File(work, 'app-res.zip')
appCompiled.delete()
run(['aapt2', 'compile', '--legacy', '--dir', appRes.path, '-o', appCompiled.path])
def apk = new File(work, 'resources.ap_')
def rtxt = new File(work, 'R.txt')
def link = ['aapt2', 'link', '-o', apk.path, '-I', frameworkRes, '--manifest', new File(base, 'src/main/AndroidManifest.xml').path,
            // This aapt2 (Android 10) doesn't know elements of later manifests, such as <queries>: warnings only.
            '--java', genR.path, '--auto-add-overlay', '--warn-manifest-validation', '--output-text-symbols', rtxt.path,
            '--extra-packages', project.properties['app.extraRPackages']]
libraries.findAll { it.compiled }.each { link += ['-R', it.compiled.path] }
link += ['-R', appCompiled.path]
def assets = new File(base, 'src/main/assets')
if (assets.exists()) link += ['-A', assets.path]
run(link)

// One R per library package, with the ids the app's link gave.
def ids = [:]
rtxt.eachLine { line ->
    def m = line =~ /^(int(?:\[\])?) (\w+) (\w+) (.*)$/
    if (m) ids["${m[0][2]} ${m[0][3]}"] = [m[0][1], m[0][4]]
}
libraries.findAll { it.pkg && it.pkg != appPackage && it.rtxt.exists() }.groupBy { it.pkg }.each { pkg, libs ->
    def types = new TreeMap<String, Set<String>>()
    libs.each { lib ->
        lib.rtxt.eachLine { line ->
            def p = line.split(' ')
            if (p.length >= 3 && ids["${p[1]} ${p[2]}"]) types.computeIfAbsent(p[1]) { new TreeSet() } << p[2]
        }
    }
    def java = new StringBuilder("package $pkg;\n\npublic final class R {\n")
    types.each { type, names ->
        java << "  public static final class $type {\n"
        names.each { n ->
            def (kind, value) = ids["$type $n"]
            java << "    public static ${kind == 'int' ? 'final ' : ''}$kind $n = ${kind == 'int' ? value : 'new int[]' + value};\n"
        }
        java << "  }\n"
    }
    java << "}\n"
    def out = new File(genR, pkg.replace('.', '/') + '/R.java')
    out.parentFile.mkdirs()
    out.text = java.toString()
}

// BuildConfig.
def buildConfig = new File(genR, appPackage.replace('.', '/') + '/BuildConfig.java')
buildConfig.text = """package $appPackage;

public final class BuildConfig {
  public static final boolean DEBUG = ${project.properties['app.debug']};
  public static final String APPLICATION_ID = "$appPackage";
  public static final String BUILD_TYPE = "${project.properties['app.debug'] == 'true' ? 'debug' : 'release'}";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = ${project.properties['app.versionCode']};
  public static final String VERSION_NAME = "${project.properties['app.versionName']}";
}
"""

// Robolectric reads the linked resources, the manifest and the assets from here.
def testConfig = new File(target, 'test-classes/com/android/tools/test_config.properties')
testConfig.parentFile.mkdirs()
testConfig.text = """android_resource_apk=${apk.path}
android_merged_manifest=${new File(base, 'src/main/AndroidManifest.xml').path}
android_custom_package=$appPackage
""" + (assets.exists() ? "android_merged_assets=${assets.path}\n" : '')

// kotlin-android-extensions is published for the embeddable compiler; kotlin-maven-plugin runs the plain one.
// Maven fetched it as a dependency of this plugin step.
def extensions = new File(session.localRepository.basedir,
        "org/jetbrains/kotlin/kotlin-android-extensions/${project.properties['kotlin.version']}/kotlin-android-extensions-${project.properties['kotlin.version']}.jar")
if (extensions.exists()) {
    def remapper = new Remapper() {
        @Override
        String map(String type) {
            type.startsWith('org/jetbrains/kotlin/com/intellij/') ? type.substring('org/jetbrains/kotlin/'.length()) : type
        }
    }
    copyJar(extensions, new File(target, 'android-extensions.jar'), { false }) { byte[] bytes ->
        def writer = new ClassWriter(0)
        new ClassReader(bytes).accept(new ClassRemapper(writer, remapper), 0)
        writer.toByteArray()
    }
}
