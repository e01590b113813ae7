/*
 * Sets up the whole process when it starts, all inside onCreate and in a fixed order: Koin first,
 * then crash handling, then the third-party SDKs, with the start event logged last. Tablets start
 * the MQTT service, while phones register vendor push channels instead. The chat SDK gets a
 * Glide-based image loader for displaying images and for downloading them as Bitmaps.
 */
package com.syrirex

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Build
import android.widget.ImageView
import androidx.multidex.MultiDex
import anet.channel.util.Utils
import com.syrirex.common.CrashHandler
import com.syrirex.common.UmengHelper
import com.syrirex.common.amp
import com.syrirex.common.isTablet
import com.syrirex.di.koinModules
import com.syrirex.mqtt.AeyeMqttService
import com.syrirex.mqtt.MyServiceConnection
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.request.transition.Transition
import com.crashlytics.android.Crashlytics
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.core.CrashlyticsCore
import com.meiqia.core.callback.OnInitCallback
import com.meiqia.meiqiasdk.imageloader.MQImage
import com.meiqia.meiqiasdk.imageloader.MQImageLoader
import com.meiqia.meiqiasdk.util.MQConfig
import com.meiqia.meiqiasdk.util.MQUtils
import com.tencent.bugly.crashreport.CrashReport
import io.fabric.sdk.android.Fabric
import org.koin.android.ext.koin.androidContext
import org.koin.android.ext.koin.androidLogger
import org.koin.core.context.startKoin
import org.koin.core.logger.Level
import timber.log.Timber

class App : Application() {
    private val serviceConnection: MyServiceConnection by lazy {
        MyServiceConnection()
    }

    /**
     * Secondary dex files are installed here, before onCreate, so classes in them can load during
     * startup; where the platform supports multidex natively the call does nothing.
     */
    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
        MultiDex.install(this)
    }

    override fun onCreate() {
        super.onCreate()
        // Koin starts before anything else so that later code and components can resolve
        // dependencies from koinModules.
        startKoin {
            androidContext(this@App)
            androidLogger(level = Level.INFO)
            modules(koinModules)
        }
        MultiDex.install(this)
        CrashHandler.getInstance().init(applicationContext)
        // Wraps whatever handler exists at this point, including one the call above may install,
        // so each uncaught exception goes to Crashlytics first and is then passed on; with no
        // earlier handler, only the logging happens.
        val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e -> Crashlytics.logException(e); previousHandler?.uncaughtException(t, e) }
        // Tablets start the MQTT service and skip push registration; phones register push channels
        // and never start the service here.
        if (resources.isTablet()) {
            // The pad screens read the network SDK's app context; on a tablet only DeviceHelper would set it.
            Utils.context = this
            val intent = Intent(this, AeyeMqttService::class.java)
            // From Android O a background start needs startForegroundService, and the service must
            // then call startForeground soon after or the system stops the app.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent)
            } else {
                startService(intent)
            }
        } else {
            // The push channels chain on the helper that register returns, so register must come
            // first.
            UmengHelper
                .register(this)
                .regMiPush()
                .regMeizuPush()
                .regHuaWeiPush()
        }

        // Must be initialized before the closing logEvent call, which uses this same client.
        amp()
            .initialize(this, "YOUR_AMPLITUDE_API_KEY")
            .setOptOut(false)
            .enableForegroundTracking(this)

        //美洽
        MQConfig.init(this, "YOUR_MEIQIA_APP_KEY", object : OnInitCallback {
            // Both callbacks are empty, so startup goes on the same way whether chat
            // initialization succeeds or fails.
            override fun onSuccess(clientId: String?) {
                //初始化成功
            }

            override fun onFailure(code: Int, message: String?) {
                //初始化失败
            }
        })

        MQImage.setImageLoader(object : MQImageLoader() {
            override fun displayImage(
                activity: Activity?,
                imageView: ImageView?,
                path: String?,
                loadingResId: Int,
                failResId: Int,
                width: Int,
                height: Int,
                displayImageListener: MQDisplayImageListener?
            ) {
                // A null activity or view ends the call quietly, and no listener method is
                // invoked.
                activity ?: return
                imageView ?: return
                val path = getPath(path)
                Glide.with(activity)
                    .load(path)
                    .apply(
                        RequestOptions()
                            .placeholder(loadingResId)
                            .error(failResId)
                            .override(width, height)
                    )
                    .listener(object : RequestListener<Drawable> {
                        override fun onResourceReady(
                            resource: Drawable?,
                            model: Any?,
                            target: Target<Drawable>?,
                            dataSource: DataSource?,
                            isFirstResource: Boolean
                        ): Boolean {
                            displayImageListener?.onSuccess(imageView, path)
                            // Returning false lets Glide still put the drawable into the view
                            // after the listener has been told of success.
                            return false
                        }

                        override fun onLoadFailed(
                            e: GlideException?,
                            model: Any?,
                            target: Target<Drawable>?,
                            isFirstResource: Boolean
                        ): Boolean {
                            // Returning false lets Glide show the failResId drawable; the display
                            // listener gets no failure call.
                            return false
                        }
                    })
                    .into(imageView)
            }

            override fun downloadImage(
                context: Context?,
                path: String?,
                downloadImageListener: MQDownloadImageListener?
            ) {
                context ?: return
                path ?: return
                // The application context keeps this load free of any activity lifecycle, so
                // closing a screen does not cancel it.
                Glide.with(context.applicationContext)
                    .load(path)
                    .into(object : SimpleTarget<Drawable>() {
                        override fun onResourceReady(
                            resource: Drawable,
                            transition: Transition<in Drawable>?
                        ) {
                            // The listener takes a Bitmap, so the loaded Drawable is converted
                            // first.
                            downloadImageListener?.onSuccess(path, MQUtils.drawableToBitmap(resource))
                        }

                        override fun onLoadFailed(errorDrawable: Drawable?) {
                            downloadImageListener?.onFailed(path)
                        }
                    })
            }

        })

        Fabric.with(
            applicationContext,
            Crashlytics.Builder().core(CrashlyticsCore.Builder().disabled(false).build()).build(),
            Answers()
        )

        // The debug tree is planted on every build type, so Timber output reaches logcat in all
        // builds.
        Timber.plant(Timber.DebugTree())
        CrashReport.initCrashReport(applicationContext, "YOUR_BUGLY_APP_ID", false)

        amp().logEvent("app start")
    }

    override fun onTerminate() {
        super.onTerminate()
    }
}
