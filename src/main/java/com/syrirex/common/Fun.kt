/*
 * Collects app-wide top-level helpers: vision-test verdicts from AEyeLevel thresholds and age,
 * LiveData and coroutine adapters, unit and size conversions, blur covers on view groups,
 * full-screen and orientation control, Glide image loading with Qiniu upload, and Bluetooth remote
 * pairing popups. Several helpers share process-wide state. The popups and bleErrAutoTost register
 * their search, stop and status callbacks on the one bleHelper. Both isFastDoubleClick versions
 * read and write lastClickTime, and stored settings read through Preference decide which demo flow
 * testStart opens. Blur covers are found and removed through the "blur-text" tag that addBlurCover
 * and addEBlurCover attach.
 */
package com.syrirex.common

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.doOnPreDraw
import androidx.core.widget.PopupWindowCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import anet.channel.util.Utils

import com.syrirex.BuildConfig
import com.syrirex.R
import com.syrirex.qiniu.QiNiuToken
import com.syrirex.repo.data.AppTypeConverters
import com.syrirex.repo.data.model.AEyeLevel
import com.syrirex.ui.mobile.activities.WebViewActivity
import com.syrirex.ui.mobile.fragments.bluetooth.BlueToothSearchListAdapter
import com.syrirex.ui.pad.activitys.PadCheckActivity
import com.syrirex.ui.pad.activitys.PadHomeActivity
import com.amplitude.api.Amplitude
import com.android.tu.loadingdialog.LoadingDailog
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.crashlytics.android.Crashlytics
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.qiniu.android.storage.UpCompletionHandler
import com.qiniu.android.storage.UpProgressHandler
import com.qiniu.android.storage.UploadManager
import com.qiniu.android.storage.UploadOptions
import com.lorretec.api.api.ReqMqttMessage
import com.lorretec.api.api.RespPadUserData
import com.wang.avi.AVLoadingIndicatorView

import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStreamReader
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.nio.charset.Charset
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import jp.wasabeef.blurry.Blurry

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

import timber.log.Timber

/**
 * 这里是存放的文件中的全局方法
 */
fun Context.goSettingsToEnablePermission() {
    // Opens this app's system details screen so the user can grant a denied permission by hand;
    // NEW_TASK lets the call work from a non-Activity Context such as the application.
    Intent(
        android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        Uri.fromParts("package", packageName, null)
    ).apply {
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(this)
    }
}

/**
 * Branches are tested in order and the first match wins. Values at or above Level10.vision return
 * "视力健康" (healthy) before any range is checked. A value equal to Level6.vision matches the
 * Level6..Level10 range first and gets "有近视的可能" rather than the next verdict. Whatever matches no
 * earlier branch gets the last verdict.
 */
fun getYoungerConclusion(vision: Float): String {
    return when {
        isYoungerHealthy(vision) -> "视力健康"
        vision in AEyeLevel.Level6.vision..AEyeLevel.Level10.vision -> "有近视的可能"
        vision in AEyeLevel.Level2.vision..AEyeLevel.Level6.vision -> "近视的可能性较大"
        else -> "近视的可能性很大"
    }
}

/**
 * Sets the value synchronously only when the instance really is a MutableLiveData; a read-only
 * LiveData is left untouched with no error. setValue must run on the main thread, so background
 * work should use tryPost.
 */
fun <T> LiveData<T>.trySet(value: T) {
    (this as? MutableLiveData<T>)?.value = value
}

/**
 * Background-thread counterpart of trySet: postValue queues the value for the main thread, and
 * several posts before it runs deliver only the last one.
 */
fun <T> LiveData<T>.tryPost(value: T) {
    (this as? MutableLiveData<T>)?.postValue(value)
}

/**
 * The healthy cut-off for older users; getYoungerConclusion checks this before any of its ranges.
 */
fun isYoungerHealthy(vision: Float): Boolean {
    return vision >= AEyeLevel.Level10.vision
}

/**
 * Healthy only for ages 3 to 6, each with its own band. Age 3 needs Level8 through Level9, and
 * ages 4 and 5 need Level9 through Level10, with both bounds inclusive. Age 6 needs at least
 * Level11, with no upper bound. Every other age returns false, so age 7 is never healthy here
 * whatever the vision.
 */
fun isChildHealthy(age: Int, vision: Float): Boolean {
    if (3 == age && vision >= AEyeLevel.Level8.vision && vision <= AEyeLevel.Level9.vision) {
        return true
    }
    if (age in 4..5 && vision >= AEyeLevel.Level9.vision && vision <= AEyeLevel.Level10.vision) {
        return true
    }
    return 6 == age && vision >= AEyeLevel.Level11.vision
}

fun getChildConclusion(age: Int, vision: Float): String {
    // Two-way verdict on the isChildHealthy rule: healthy, or possible myopia.
    return if (isChildHealthy(age, vision)) "视力健康" else "有近视的可能"
}

/**
 * Returns outdoor-light and reading-break advice when isChildHealthy holds, otherwise advice to
 * get a professional eye exam.
 */
fun getChildSuggestion(age: Int, vision: Float): String {
    return if (isChildHealthy(age, vision)) {
        "视力不错，建议每天户外接触自然光2小时，每天近距离看书30分钟，记得休息5分钟，有助于预防近视的发生。"
    } else {
        "建议前往正规的眼科医院或者视光中心进行检查。通过科学的方法及时矫正，积极控制。"
    }
}

/**
 * Compares vision with the age's healthy band: "符合" inside it, "低于" below its lower bound, and
 * "高于" otherwise. The below-checks exist only for ages 3 to 6, so any other age, such as 8, is
 * never healthy and never below, and always reports "高于". An age-3 value above Level9 also reports
 * "高于".
 */
fun getChildCompareResult(age: Int, vision: Float): String {
    return if (isChildHealthy(age, vision)) {
        "符合"
    } else {
        if (
            (3 == age && vision < AEyeLevel.Level8.vision)
            || (age in 4..5 && vision < AEyeLevel.Level9.vision)
            || (6 == age && vision < AEyeLevel.Level11.vision)
        ) {
            "低于"
        } else {
            "高于"
        }
    }
}

/**
 * Encodes as PNG, which is lossless, so the quality argument of 100 has no effect; the whole
 * encoded image is held in memory as the returned array.
 */
fun Bitmap.toByteArray(): ByteArray = ByteArrayOutputStream().apply {
    this@toByteArray.compress(Bitmap.CompressFormat.PNG, 100, this)
}.toByteArray()

/**
 * Returns the same object typed as read-only, so outside callers can observe it but change it only
 * through trySet or tryPost.
 */
fun <T> MutableLiveData<T>.asLiveData(): LiveData<T> {
    return this
}

/**
 * Wraps a block so it runs only for non-null values; null updates are dropped silently.
 */
fun <T> safeObserver(block: (value: T) -> Unit) = object : Observer<T> {
    override fun onChanged(o: T?) {
        o?.run(block)
    }
}

/**
 * Forwards the first delivered value, null included, then unregisters itself. LiveData hands an
 * already-set value to a new observer once the owner is active, so that stored value can be the
 * one received rather than the next change.
 */
fun <T> LiveData<T>.observeOnce(owner: LifecycleOwner, observer: Observer<T>) {
    observe(owner, object : Observer<T> {
        override fun onChanged(t: T?) {
            observer.onChanged(t)
            removeObserver(this)
        }
    })
}

/**
 * Day of month, 1 to 31, in the device's default time zone.
 */
fun Date.monthDay(): Int {
    val instance = Calendar.getInstance()
    instance.time = this
    return instance.get(Calendar.DAY_OF_MONTH)
}

/**
 * Reads the whole asset and joins its lines without their line breaks, which suits JSON but
 * changes multi-line text. On any failure, such as a missing asset, it prints the stack trace and
 * returns what was read so far, possibly an empty string.
 */
fun Context.readAssetsFile(name: String, charset: Charset = Charsets.UTF_8): String {
    val sb = StringBuilder()
    try {
        val stream = assets.open(name)
        val br = BufferedReader(InputStreamReader(stream, charset), 8 * 1024)
        for (line in br.readLines()) {
            sb.append(line)
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return sb.toString()
}

/**
 * Runs the block and discards any Throwable, Errors included, so callers get no sign that it
 * failed.
 */
fun safe(block: () -> Unit) = try {
    block.invoke()
} catch (e: Throwable) {
}

/**
 * Subtracts calendar years only, ignoring month and day. Someone born late in one year counts as 1
 * early in the next year, and the result stays one above the full-years age until the birthday
 * passes.
 */
fun Date.getAge(): Int {
    val instance: Calendar = Calendar.getInstance()

    instance.time = Date()
    val nowYear = instance.get(Calendar.YEAR)

    instance.time = this
    val birthYear = instance.get(Calendar.YEAR)
    return nowYear - birthYear
}

/**
 * Rounds to two decimal places in the default locale, so some locales print a comma as the
 * separator; 3.456f gives "3.46".
 */
fun Float.moneyString(): String {
    return String.format("%.2f", this)
}

val isUatServer get() = "dashboard" == "uat"

/**
 * True only when the package is installed and enabled; an unknown package name gives false instead
 * of throwing.
 */
fun PackageManager.isPackageAvailable(pkg: String) =
    try {
        getApplicationInfo(pkg, 0).enabled
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }

/**
 * For each group without a cover, waits for the next pre-draw so the group has its laid-out size.
 * It then lays a blurred snapshot over the group with Blurry and adds a centered hint TextView
 * tagged "blur-text". hasBlurCover and removeBlurry look for that tag, so the blur and the hint
 * must be added together. A failure is logged with the group's position in the arguments and does
 * not affect the other groups.
 */
fun addBlurCover(vararg targets: ViewGroup) {
    targets.forEachIndexed { index, target ->
        if (!target.hasBlurCover()) {
            target.doOnPreDraw {
                try {
                    Blurry.with(target.context)
                        .radius(25)
                        .sampling(2)
                        .onto(target)

                    target.addView(TextView(target.context).apply {
                        layoutParams = FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        ).apply { gravity = Gravity.CENTER }
                        tag = "blur-text"//添加tag方便移除模糊
                        gravity = Gravity.CENTER
                        text = target.context.getString(R.string.tips_bind_glass_complete_vision_test)
                        setTextColor(ContextCompat.getColor(target.context, R.color.textColorLTGray))
                        setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
                    })
                } catch (e: Throwable) {
                    Timber.e("draw blur error at $index")
                    e.printStackTrace()
                }
            }
        }
    }
}

/**
 * Same cover as addBlurCover but with a login-required message, larger darker text and no index in
 * the log; removeBlurry clears either kind because both use the same tag.
 */
fun addEBlurCover(vararg targets: ViewGroup) {
    targets.forEach { target ->
        if (!target.hasBlurCover()) {
            target.doOnPreDraw {
                try {
                    Blurry.with(target.context)
                        .radius(25)
                        .sampling(2)
                        .onto(target)

                    target.addView(TextView(target.context).apply {
                        layoutParams = FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        ).apply { gravity = Gravity.CENTER }
                        tag = "blur-text"//添加tag方便移除模糊
                        gravity = Gravity.CENTER
                        text = "查看详细视力报告需登录建档"
                        setTextColor(
                            ContextCompat.getColor(
                                target.context,
                                R.color.textColorDKBlack
                            )
                        )
                        setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
                    })
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }
        }
    }
}

/**
 * findViewWithTag searches the group and all its descendants, so a cover placed on a child group
 * also counts.
 */
fun ViewGroup.hasBlurCover() =
    null != findViewWithTag<View>("blur-text")

/**
 * Only groups carrying the tagged hint are touched; Blurry.delete removes the blurred layer, then
 * the hint view is taken out.
 */
fun removeBlurry(vararg targets: ViewGroup) {
    targets.forEach { target ->
        if (target.hasBlurCover()) {
            Blurry.delete(target)
            target.removeView(target.findViewWithTag("blur-text"))
        }
    }
}

// 统一处理请求异常并提示
fun Context.handleException(
    t: Throwable,
    onNetworkError: (() -> Unit)? = null,
    onApiError: ((code: Int, message: String) -> Unit)? = null,
    onUnknownError: ((t: Throwable) -> Unit)? = null
) {
    // The stack trace is printed for every error before its type picks the toast and callback.
    t.printStackTrace()
    // Branch order sets the handling. Only the else branch reports to Crashlytics, and a
    // NullResponseBodyException gets a toast but no callback.
    when (t) {
        is NullResponseBodyException -> {
            toast("未能请求到数据，请稍后再试～")
        }
        is ApiErrorException -> {
            toast(t.message!!)
            onApiError?.invoke(t.code, t.message!!)
        }
        is UnknownHostException,
        is NetworkFailureException,
        is SocketTimeoutException -> {
            toast("网络错误")
            onNetworkError?.invoke()
        }
        else -> {
            toast("发生错误，请重试")
            Crashlytics.logException(t)
            onUnknownError?.invoke(t)
        }
    }
}

/**
 * Short toast; Toast needs a thread with a Looper, normally the main thread.
 */
fun Context.toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()

fun Context.toastLong(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_LONG).show()


/**
 * Treats the receiver as a count of bits: dividing by 8 gives bytes, by 8192 gives KB and by
 * 8192×1024 gives MB. Bytes are used under 8192 bits, KB under 8192×1024 and MB under
 * 8192×1024×1024. For example, 16384 bits gives "2.00 KB". Larger values return the raw number
 * followed by " bits".
 */
fun Long.storageString(): String {
    return when {
        this / 8192f < 1 -> String.format("%.2f Bytes", this / 8.0f)
        this / (8192f * 1024f) < 1 -> String.format("%.2f KB", this / (8192f))
        this / (8192f * 1024 * 1024) < 1 -> String.format("%.2f MB", this / (8192f * 1024))
        else -> "$this bits"
    }
}

/**
 * Pixels divided by horizontal dots per inch gives inches, and 25.4 mm per inch converts that; 160
 * px on a 160 xdpi screen is 25.4 mm.
 */
fun Context.px2mm(px: Float): Float {
    return px / resources.displayMetrics.xdpi * 25.4f
}

/**
 * Density-independent pixels to raw pixels for this screen, as an unrounded Float.
 */
fun Context.dp(value: Float) = TypedValue.applyDimension(
    TypedValue.COMPLEX_UNIT_DIP,
    value,
    resources.displayMetrics
)

/**
 * Physical millimetres to pixels using the screen's reported xdpi, the opposite direction of
 * px2mm.
 */
fun Context.mm(value: Float) = TypedValue.applyDimension(
    TypedValue.COMPLEX_UNIT_MM,
    value,
    resources.displayMetrics
)

/**
 * Scaled pixels to pixels; unlike dp this also follows the user's font-size setting.
 */
fun Context.sp(value: Float) = TypedValue.applyDimension(
    TypedValue.COMPLEX_UNIT_SP,
    value,
    resources.displayMetrics
)

/**
 * Relative padding exists from API 17; earlier versions fall back to left padding, which equals
 * start in left-to-right layouts.
 */
@SuppressLint("ObsoleteSdkInt")
fun View._paddingStart(): Int = if (Build.VERSION.SDK_INT >= 17) {
    this.paddingStart
} else {
    this.paddingLeft
}

/**
 * Same fallback for the end side, using right padding before API 17.
 */
@SuppressLint("ObsoleteSdkInt")
fun View._paddingEnd(): Int = if (Build.VERSION.SDK_INT >= 17) {
    this.paddingEnd
} else {
    this.paddingRight
}

/**
 * Shorthand for the default Amplitude client used for event logging.
 */
fun amp() = Amplitude.getInstance()

/**
 * Inner content width. A view not yet laid out has width 0, so the result can be negative at that
 * point.
 */
fun View.widthWithoutPadding(): Int {
    return this.width - this._paddingStart() - this._paddingEnd()
}

/**
 * Height minus top and bottom padding; vertical padding needs no direction handling.
 */
fun View.heightWithoutPadding(): Int {
    return this.height - this.paddingTop - this.paddingBottom
}

/**
 * Inches to pixels; the apply block logs the display metrics and xdpi on each call and passes the
 * metrics on unchanged.
 */
fun Context.inch(value: Float) = TypedValue.applyDimension(
    TypedValue.COMPLEX_UNIT_IN,
    value,
    resources.displayMetrics.apply {
        Timber.d("letterSize : 物理尺寸" + "$this:${resources.displayMetrics.xdpi}")
    }
)

/**
 * Builds an android.resource URI for a raw resource by name with the package written in, so it
 * resolves only when the running package has that name.
 */
fun rawFile(name: String): Uri = Uri.parse("android.resource://com.syrirex/raw/$name")!!

@SuppressLint("ObsoleteSdkInt")
/**
 * 进入全屏模式
 * @return 返回旧的ui
 */
fun Activity.enterFullScreen(): Int {
    // The old flags are read before being overwritten, so a caller can restore them by assigning
    // the returned value back to systemUiVisibility. From API 19 IMMERSIVE_STICKY is added: a
    // swipe shows the bars briefly and they hide again by themselves. Below that, the first user
    // interaction clears the hide flags.
    val oldUiFlags = window.decorView.systemUiVisibility
    if (Build.VERSION.SDK_INT >= 19) {
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    } else {
        window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
    }
    return oldUiFlags
}

@SuppressLint("ObsoleteSdkInt")
fun Activity.hideStatusImmersiveSticky() {
    // Three API bands. Below 16 the status bar is hidden without sticky mode, and 16 to 18 leaves
    // the flags unchanged. From 19 up the status bar is hidden in sticky immersive mode. The
    // navigation bar is not hidden in any band.
    if (Build.VERSION.SDK_INT < 16) {
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_FULLSCREEN
    } else {
        if (Build.VERSION.SDK_INT >= 19) {
            val uiFlags = (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
            window.decorView.systemUiVisibility = uiFlags
        }
    }
}

/**
 * Runs the block only for a non-null receiver, passing it smart-cast to non-null.
 */
fun <T> T?.work(block: (T) -> Unit) {
    this?.run(block)
}

/**
 * Sums file lengths recursively through every subdirectory and logs each running total next to the
 * file just added. A plain file returns its own length, and a directory entry's own size is not
 * counted.
 */
fun File.totalSize(): Long = if (isDirectory) {
    listFiles().fold(0L) { total, file ->
        (total + file.totalSize()).apply { Timber.d("$this\t$file") }
    }
} else {
    length()
}

/**
 * Builds the upload key from the token, the profile and the current time to the second. For
 * example, token "abc" and profile 7 give "android/abc/vt_report/7/<timestamp>.png". Two calls
 * within the same second give the same key.
 */
fun qiNiuVTReportShareKey(authToken: String, profileId: Long): String {
    return "android/$authToken/vt_report/$profileId/${Date().asPattern(
        "yyyyMMddHHmmss"
    )}.png"
}

/**
 * Avatar key with the same layout, no profile segment and a .jpg suffix.
 */
fun qiNiuAvatarKey(authToken: String): String {
    return "android/$authToken/avatar/${Date().asPattern(
        "yyyyMMddHHmmss"
    )}.jpg"
}

/**
 * screenBrightness takes 0 to 1 for this window only, and a negative value returns to the system
 * setting. The attributes must be assigned back to the window for the change to take effect.
 */
fun setWindowBrightness(activity: Activity, brightness: Float) {
    val window = activity.window
    // Set the brightness of this window
    val lp = window.attributes
    lp.screenBrightness = brightness
    window.attributes = lp
}

/**
 * This suspends until the upload finishes. It resumes with the key the upload returns, or throws
 * IllegalStateException carrying the upload error or naming the image that could not be loaded.
 */
suspend fun UploadManager.uploadAvatar(context: Context, uri: Uri, key: String): String =
    suspendCoroutine { cont ->
        Glide.with(context)
            .asBitmap()
            .load(uri)
            .apply(
                RequestOptions()
                    .override(500)
                    .centerCrop()
                    .downsample(DownsampleStrategy.AT_MOST)
            )
            .into(object : SimpleTarget<Bitmap>() {
                // Runs once Glide has loaded the image, scaled so no side exceeds 500 px and
                // center-cropped. The bitmap is re-encoded and passed to put together with a token
                // created for the same key.
                override fun onResourceReady(
                    resource: Bitmap,
                    transition: Transition<in Bitmap>?
                ) {
                    val stream = ByteArrayOutputStream()
                    // PNG is lossless, so the quality argument 0 changes neither size nor quality.
                    resource.compress(Bitmap.CompressFormat.PNG, 0, stream)
                    // put reports through the completion handler, which resumes the coroutine
                    // once: with the returned key on success, or with the upload error. Progress
                    // is logged only in debug builds.
                    put(
                        stream.toByteArray(),
                        key,
                        QiNiuToken().start(key = key),
                        UpCompletionHandler { k, info, _ ->
                            if (info.isOK) {
                                cont.resume(k)
                            } else {
                                cont.resumeWithException(IllegalStateException(info.error))
                            }
                        },
                        UploadOptions(
                            null,
                            null,
                            true,
                            UpProgressHandler { s, v ->
                                if (BuildConfig.DEBUG) {
                                    Timber.d("progress $s -> $v")
                                }
                            },
                            null
                        )
                    )
                }

                // A load failure resumes with an exception naming the URI, so the suspended caller
                // gets an error instead of a key.
                override fun onLoadFailed(errorDrawable: Drawable?) {
                    cont.resumeWithException(IllegalStateException("cannot load $uri"))
                }
            })

    }

/**
 * Reads the view's width and height once, at call time, to size the request, so call it after
 * layout. The drawable is scaled down, center-cropped and set as the view's background, using
 * setBackgroundDrawable before API 16.
 */
fun RequestManager.loadBackgroundDrawable(view: View, url: String) {
    load(url).apply(
        RequestOptions()
            .override(
                view.width,
                view.height
            )
            .downsample(DownsampleStrategy.AT_MOST)
            .centerCrop()
    ).into(object : SimpleTarget<Drawable>() {
        @SuppressLint("ObsoleteSdkInt")
        override fun onResourceReady(
            resource: Drawable,
            transition: Transition<in Drawable>?
        ) {
            if (Build.VERSION.SDK_INT >= 16) {
                view.background = resource
            } else {
                @Suppress("DEPRECATION")
                view.setBackgroundDrawable(resource)
            }
        }
    })
}

/**
 * Parses with the shared Gson from AppTypeConverters, so any adapters registered there apply; the
 * result has the given class's type.
 */
fun <T> formJson(string: String, mClass: Class<T>) = AppTypeConverters.gson.fromJson(string, mClass)

/**
 * 判断是不是平板，以Large及以上判断平板
 */
fun isTablet(resources: Resources): Boolean {
    // Masks the screen-size bits out of screenLayout and counts large and larger as a tablet.
    // Infix "and" binds tighter than ">=", so the mask is applied before the comparison. The
    // result is also stored in isTablet.
    isTablet = resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK >= Configuration.SCREENLAYOUT_SIZE_LARGE
    return isTablet
}

//自定义加载框
fun Fragment.bleLoading(text: String) =
    LoadingDailog.Builder(context)
        .setMessage(text.ifEmpty { "加载中..." })
        .setCancelable(false)
        .setCancelOutside(false)

// 蓝牙绑定链接弹窗
fun Fragment.bindBleDialog(btn: View) {
    //设备列表
    val searchAdapter = BlueToothSearchListAdapter()
    // Popup toggle: true means the next press of btn opens the popup and starts a search, false
    // means it stops the search and closes the popup. The close button, a device pick and the
    // second press each set it back to true.
    var isOpenPopup = true

    val inflater = LayoutInflater.from(context)
    // The layout is inflated once per call and its views are looked up by id on each change, so
    // every handler set up here acts on this one popup.
    val contentView = inflater.inflate(R.layout.pro_ble_bind, null)

    // Full-screen popup; touches outside it close it through PopupWindow itself.
    val tooltipPopup = PopupWindow(contentView)
    tooltipPopup.isOutsideTouchable = true
    tooltipPopup.height = ViewGroup.LayoutParams.MATCH_PARENT
    tooltipPopup.width = ViewGroup.LayoutParams.MATCH_PARENT

    // 无数据时提示
    contentView.findViewById<ConstraintLayout>(R.id.noData).visibility = View.GONE
    // 关闭搜索
    contentView.findViewById<AppCompatImageView>(R.id.close).setOnClickListener {
        bleHelper.stopSearch()
        contentView.findViewById<AVLoadingIndicatorView>(R.id.avi)
            .smoothToHide()
        isOpenPopup = true
        tooltipPopup.dismiss()
    }
    // 重新搜索
    contentView.findViewById<TextView>(R.id.searchAgain)
        .setOnClickListener {
            contentView.findViewById<AVLoadingIndicatorView>(R.id.avi)
                .smoothToShow()
            contentView.findViewById<RecyclerView>(R.id.searchList)
                .visibility = View.GONE
            contentView.findViewById<ConstraintLayout>(R.id.noData)
                .visibility = View.GONE
            contentView.findViewById<ConstraintLayout>(R.id.search)
                .visibility = View.VISIBLE
            // Clearing the adapter before a new search means the stop callback shows the empty
            // panel unless new results arrive.
            searchAdapter.bles = listOf()
            bleHelper.searchBleDev()
        }
    // 购买
    contentView.findViewById<LinearLayoutCompat>(R.id.buyABluetoothRemote)
        .setOnClickListener {
            // Logs the click to Amplitude, then opens the in-app WebViewActivity with the shop
            // page passed as the "url" extra.
            amp().logEvent("click buy aeye glass")
            val intent = Intent(context, WebViewActivity::class.java)
            intent.putExtra(
                "url",
                "https://shop.example/s/remote"
            )
            startActivity(intent)
        }
    // 搜索列表
    contentView.findViewById<RecyclerView>(R.id.searchList)
        .adapter = searchAdapter
    contentView.findViewById<RecyclerView>(R.id.searchList)
        .layoutManager = LinearLayoutManager(context)
    // 搜索设备
    bleHelper.setSearchList { res ->
        if (res.isNotEmpty()) {
            // Only a non-empty result replaces the list and swaps the spinner panel for the list.
            // An empty callback changes nothing, so the stop callback handles the nothing-found
            // case.
            searchAdapter.bles = res
            contentView.findViewById<AVLoadingIndicatorView>(R.id.avi)
                .smoothToHide()
            contentView.findViewById<ConstraintLayout>(R.id.search)
                .visibility = View.GONE
            contentView.findViewById<RecyclerView>(R.id.searchList)
                .visibility = View.VISIBLE
            Timber.d("蓝牙搜索到设备：${res.last().name}")
        }
    }
    // 搜索停止
    bleHelper.setSearchStop {
        // When a search ends with nothing in the adapter, the no-data panel replaces both the
        // spinner panel and the list.
        if (searchAdapter.bles.isEmpty()) {
            contentView.findViewById<ConstraintLayout>(R.id.search)
                .visibility = View.GONE
            contentView.findViewById<RecyclerView>(R.id.searchList)
                .visibility = View.GONE
            contentView.findViewById<ConstraintLayout>(R.id.noData)
                .visibility = View.VISIBLE
        }
    }
    // 绑定设备
    searchAdapter.bindDevice = { dev ->
        bleHelper.connectToBluetooth(dev)
        isOpenPopup = true
        tooltipPopup.dismiss()
    }
    // 点击绑定设备弹窗
    btn.setOnClickListener {
        // First press: clears the list, starts the search, shows the spinner panel, then anchors
        // the popup to the fragment's root view, not to btn. The fragment must have a view here,
        // because view!! is used.
        if (isOpenPopup) {
            isOpenPopup = false
            searchAdapter.bles = listOf()
            bleHelper.searchBleDev()
            contentView.findViewById<ConstraintLayout>(R.id.noData)
                .visibility = View.GONE
            contentView.findViewById<RecyclerView>(R.id.searchList)
                .visibility = View.GONE
            contentView.findViewById<ConstraintLayout>(R.id.search)
                .visibility = View.VISIBLE
            contentView.findViewById<AVLoadingIndicatorView>(R.id.avi)
                .smoothToShow()
            PopupWindowCompat.showAsDropDown(
                tooltipPopup, view!!,
                0,
                0,
                Gravity.CENTER
            )
        } else {
            // Second press stops the search and closes the popup, re-arming the next press to open
            // it.
            isOpenPopup = true
            bleHelper.stopSearch()
            tooltipPopup.dismiss()
        }
    }
}

// 蓝牙绑定链接弹窗
fun Fragment.autoBleDialog(btn: View) {
    //设备列表
    val searchAdapter = BlueToothSearchListAdapter()
    // Same toggle as in bindBleDialog, but this popup is opened at the end of setup without
    // changing the flag. A press of btn while that first popup shows therefore restarts the search
    // instead of closing it.
    var isOpenPopup = true

    val inflater = LayoutInflater.from(context)
    val contentView = inflater.inflate(R.layout.pro_ble_bind, null)

    val tooltipPopup = PopupWindow(contentView)
    tooltipPopup.isOutsideTouchable = true
    tooltipPopup.height = ViewGroup.LayoutParams.MATCH_PARENT
    tooltipPopup.width = ViewGroup.LayoutParams.MATCH_PARENT

    // 无数据时提示
    contentView.findViewById<ConstraintLayout>(R.id.noData).visibility = View.GONE
    // 关闭搜索
    contentView.findViewById<AppCompatImageView>(R.id.close).setOnClickListener {
        // 未连接时提示是否重新连接
        val bleStatus = bleHelper.isBluetoothConnect()
        // Closing while no remote is connected also shows a persistent snackbar on the fragment's
        // view. Its OK button builds a fresh popup by calling autoBleDialog with that button as
        // btn, and Cancel only hides the snackbar. The popup closes in both cases.
        if (bleStatus.not()) {
            val snackBar = Snackbar.make(
                view!!,
                "检测到遥控器未连接，是否重新连接?",
                Snackbar.LENGTH_INDEFINITE
            )
            // The custom button row is added into the snackbar's own layout, beside its standard
            // text.
            val snackbarLayout = snackBar.view as Snackbar.SnackbarLayout
            val snackbarView = LayoutInflater.from(snackbarLayout.context)
                .inflate(
                    R.layout.snackbar_button,
                    null
                )
            snackbarView.findViewById<Button>(R.id.ok).setOnClickListener {
                autoBleDialog(it)
                snackBar.dismiss()
            }
            snackbarView.findViewById<Button>(R.id.cancel).setOnClickListener {
                snackBar.dismiss()
            }
            snackbarLayout.addView(snackbarView)
            snackBar.show()
        }
        bleHelper.stopSearch()
        contentView.findViewById<AVLoadingIndicatorView>(R.id.avi)
            .smoothToHide()
        contentView.findViewById<RecyclerView>(R.id.searchList)
            .visibility = View.VISIBLE
        isOpenPopup = true
        tooltipPopup.dismiss()
    }
    // 重新搜索
    contentView.findViewById<TextView>(R.id.searchAgain)
        .setOnClickListener {
            contentView.findViewById<AVLoadingIndicatorView>(R.id.avi)
                .smoothToShow()
            contentView.findViewById<RecyclerView>(R.id.searchList)
                .visibility = View.GONE
            contentView.findViewById<ConstraintLayout>(R.id.noData)
                .visibility = View.GONE
            contentView.findViewById<ConstraintLayout>(R.id.search)
                .visibility = View.VISIBLE
            searchAdapter.bles = listOf()
            bleHelper.searchBleDev()
        }
    // 购买
    contentView.findViewById<LinearLayoutCompat>(R.id.buyABluetoothRemote)
        .setOnClickListener {
            amp().logEvent("click buy aeye glass")
            val intent = Intent(context, WebViewActivity::class.java)
            intent.putExtra(
                "url",
                "https://shop.example/s/remote"
            )
            startActivity(intent)
        }
    // 搜索列表
    contentView.findViewById<RecyclerView>(R.id.searchList)
        .adapter = searchAdapter
    contentView.findViewById<RecyclerView>(R.id.searchList)
        .layoutManager = LinearLayoutManager(context)
    // 搜索设备
    bleHelper.setSearchList { res ->
        if (res.isNotEmpty()) {
            searchAdapter.bles = res
            contentView.findViewById<AVLoadingIndicatorView>(R.id.avi)
                .smoothToHide()
            contentView.findViewById<ConstraintLayout>(R.id.search)
                .visibility = View.GONE
            contentView.findViewById<RecyclerView>(R.id.searchList)
                .visibility = View.VISIBLE
            Timber.d("蓝牙搜索到设备：${res.last().name}")
        }
    }
    // 搜索停止
    bleHelper.setSearchStop {
        if (searchAdapter.bles.isEmpty()) {
            contentView.findViewById<ConstraintLayout>(R.id.search)
                .visibility = View.GONE
            contentView.findViewById<RecyclerView>(R.id.searchList)
                .visibility = View.GONE
            contentView.findViewById<ConstraintLayout>(R.id.noData)
                .visibility = View.VISIBLE
        }
    }
    // 绑定设备
    searchAdapter.bindDevice = { dev ->
        bleHelper.connectToBluetooth(dev)
        isOpenPopup = true
        tooltipPopup.dismiss()
    }
    // 点击绑定设备弹窗
    btn.setOnClickListener {
        if (isOpenPopup) {
            isOpenPopup = false
            contentView.findViewById<AVLoadingIndicatorView>(R.id.avi)
                .smoothToShow()
            searchAdapter.bles = listOf()
            bleHelper.searchBleDev()
            contentView.findViewById<RecyclerView>(R.id.searchList)
                .visibility = View.GONE
            contentView.findViewById<ConstraintLayout>(R.id.noData)
                .visibility = View.GONE
            contentView.findViewById<ConstraintLayout>(R.id.search)
                .visibility = View.VISIBLE
            PopupWindowCompat.showAsDropDown(
                tooltipPopup, view!!,
                0,
                0,
                Gravity.CENTER
            )
        } else {
            isOpenPopup = true
            bleHelper.stopSearch()
            tooltipPopup.dismiss()
        }
    }
    // 初始化自调用
    searchAdapter.bles = listOf()
    contentView.findViewById<AVLoadingIndicatorView>(R.id.avi).smoothToShow()
    searchAdapter.bles = listOf()
    bleHelper.searchBleDev()
    contentView.findViewById<RecyclerView>(R.id.searchList).visibility = View.GONE
    contentView.findViewById<ConstraintLayout>(R.id.noData).visibility = View.GONE
    contentView.findViewById<ConstraintLayout>(R.id.search).visibility = View.VISIBLE
    PopupWindowCompat.showAsDropDown(tooltipPopup, view!!, 0, 0, Gravity.CENTER)
}

/**
 * Registers one status listener on bleHelper that turns each BluetoothMode into UI: a loading
 * dialog while connecting, a retry snackbar on connect or socket errors, and a toast on success.
 * dialog and snackbar are locals captured by the listener, so they persist between status changes.
 * A new snackbar replaces the previous one. The dialog is built only once, so its message comes
 * from whichever of AUTO_CONNECT or CONNECTING arrives first.
 */
fun Fragment.bleErrAutoTost() {
    var dialog: LoadingDailog? = null
    var snackbar: Snackbar? = null
    bleHelper.setBleStatus { ble ->
        when (ble) {
            BluetoothMode.CONNECT_SUCCESS -> {
                dialog?.dismiss()
                snackbar?.dismiss()
                try {
                    // The toast appears only if bleHelper still reports a connection and the
                    // fragment still has a context.
                    if (bleHelper.isConnected()) {
                        Timber.e("已连接 $ble")
                        context?.toast(
                            "连接成功，继续测试吧"
                        )
                    }
                } catch (e: Exception) {
                    Timber.w("连接时异常" + e.message)
                }
            }
            BluetoothMode.CONNECT_ERR -> {
                try {
                    Timber.e("连接失败，请重试 $ble")
                    snackbar?.dismiss()
                    // The retry action opens the auto-connect popup with the action view as btn.
                    // If the fragment has no view, view!! throws, and the catch turns that into a
                    // warning log.
                    snackbar =
                        Snackbar.make(
                            view!!,
                            "连接失败，是否重试?",
                            Snackbar.LENGTH_INDEFINITE
                        ).setAction(
                            android.R.string.ok
                        ) {
                            autoBleDialog(it)
                        }
                    snackbar?.show()
                    if (dialog?.isShowing == true) {
                        dialog?.dismiss()
                    }
                } catch (e: Exception) {
                    Timber.w("连接时异常" + e.message)
                }
            }
            BluetoothMode.AUTO_CONNECT -> {
                try {
                    // A showing dialog is dismissed and shown again; on first use it is created
                    // first.
                    if (dialog?.isShowing == true) dialog!!.dismiss()
                    if (dialog == null) dialog = bleLoading("正在自动连接...").create()
                    dialog?.apply {
                        if (!isShowing) show()
                    }
                    Timber.e("正在连接··· $ble")
                } catch (e: Exception) {
                    Timber.w("连接时异常" + e.message)
                }
            }
            BluetoothMode.CONNECTING -> {
                try {
                    if (dialog?.isShowing == true) dialog!!.dismiss()
                    if (dialog == null) dialog = bleLoading("正在连接...").create()
                    dialog?.apply {
                        if (!isShowing) show()
                    }
                    Timber.e("正在连接··· $ble")
                } catch (e: Exception) {
                    Timber.w("连接时异常" + e.message)
                }
            }
            BluetoothMode.SOCKET_ERR -> {
                // The dialog is closed first; the retry snackbar appears only while the fragment
                // still has a view.
                if (dialog?.isShowing == true) dialog!!.dismiss()
                try {
                    view?.apply {
                        snackbar?.dismiss()
                        snackbar = Snackbar.make(
                            this,
                            "遥控器断开连接，是否重试?",
                            Snackbar.LENGTH_INDEFINITE
                        ).setAction(
                            android.R.string.ok
                        ) {
                            autoBleDialog(it)
                        }
                        snackbar?.show()
                    }
                    if (dialog?.isShowing == true) dialog?.dismiss()
                } catch (e: Exception) {
                    Timber.w("连接时异常" + e.message)
                }
            }
        }
    }
}

/**
 * Returns the builder, not a dialog, so callers still call create() and show(). An empty text
 * falls back to the default loading message.
 */
fun Activity.bleLoading(text: String) =
    LoadingDailog.Builder(this)
        .setMessage(text.ifEmpty { "加载中..." })
        .setCancelable(false)
        .setCancelOutside(false)

var mReId: String = ""

/**
 * One BluetoothHelper per process, created on first access; both popups and bleErrAutoTost
 * register their callbacks on this same instance.
 */
val bleHelper: BluetoothHelper by lazy { BluetoothHelper() }

/**
 * Created when this file's class is first loaded, bound to the Looper of the thread doing that.
 * The no-argument constructor throws on a thread without a Looper, so the first use of anything in
 * this file should happen on the main thread.
 */
val handler = Handler()

var mPadStart = false

/**
 * Shared by both isFastDoubleClick versions, so clicks in Activities and Fragments count against
 * the same window.
 */
var lastClickTime: Long = 0

/**
 * Read again from the stored setting under "scenes  key" on every access, defaulting to 0. The
 * key, including its double space, must match wherever the value is written. The Fragment version
 * needs an attached context.
 */
val Fragment.scenesCodeVue: Int
    get() {
        val scenesCodeVue by Preference(context!!, "scenes  key", 0)
        return scenesCodeVue
    }
val Activity.scenesCodeVue: Int
    get() {
        val scenesCodeVue by Preference(this, "scenes  key", 0)
        return scenesCodeVue
    }

/**
 * Stored screening distance, 0 if it was never saved; the Fragment version needs an attached
 * context.
 */
val Fragment.screeningDistance: Int
    get() {
        val screeningDistance by Preference(context!!, "screening distance", 0)
        return screeningDistance
    }
/**
 * Stored device-binding flag under "deice binding key", false by default. The key must match
 * exactly wherever it is written.
 */
val Fragment.devBindValue: Boolean
    get() {
        val devBindValue by Preference(context!!, "deice binding key", false)
        return devBindValue
    }
val Activity.devBindValue: Boolean
    get() {
        val devBindValue by Preference(this, "deice binding key", false)
        return devBindValue
    }
val Activity.screeningDistance: Int
    get() {
        val screeningDistance by Preference(this, "screening distance", 0)
        return screeningDistance
    }
/**
 * Read under the same key that setFamilyOrMechanism writes, 0 by default.
 */
val Fragment.familyOrMechanism: Int
    get() {
        val familyOrMechanism by Preference(context!!, "family or  mechanism", 0)
        return familyOrMechanism
    }

fun Fragment.setFamilyOrMechanism(code: Int){
    // Writing through the delegate saves the code under the key familyOrMechanism reads; the log
    // line reads it back.
    var familyOrMechanism by Preference(context!!, "family or  mechanism", 0)
    familyOrMechanism = code
    Timber.d("当前选择：${familyOrMechanism}")
}

// 两次点击间隔在1到2000毫秒内视为快速重复点击
fun Activity.isFastDoubleClick(): Boolean {
    val time = System.currentTimeMillis()//当前系统时间
    // A gap of 1 to 2000 ms counts as a repeat and leaves lastClickTime unchanged, so the window
    // runs from the last accepted click. With the last click at 1000, a click at 2500 (gap 1500)
    // is rejected and one at 3100 (gap 2100) is accepted. A gap of 0, or a negative gap after a
    // clock change, is accepted.
    val timeD = time - lastClickTime
    if (1L <= timeD && 2000 >= timeD) {
        return true
    }
    lastClickTime = time
    return false
}

fun Fragment.isFastDoubleClick(): Boolean {
    val time = System.currentTimeMillis()//当前系统时间
    // Same rule, on the same shared timestamp, as the Activity version.
    val timeD = time - lastClickTime
    if (1L <= timeD && 2000 >= timeD) {
        return true
    }
    lastClickTime = time
    return false
}

fun Fragment.testStart() {
    // Opens PadCheckActivity with fixed demo data under request code 20027. With scene code 0 it
    // sends a demo MQTT-style record under "mqtt msg data", and a failure shows a snackbar.
    // Otherwise it sends a demo scan record under "scan data" with nakedEyeCheckBox as the current
    // type, and that branch has no catch.
    if (0 == scenesCodeVue) {
        val data = Gson().fromJson<ReqMqttMessage.Data>(
            "{\"device_name\":\"演示设备\",\"api_key\":\"演示\",\"name\":\"小易\",\"id\":\"1\",\"grade_class_name\":\"1班\",\"type\":\"vision\",\"grade_name\":\"三年级\",\"age\":6,\"vision_measure_type\":\"5.3\"}",
            ReqMqttMessage.Data::class.java
        )
        try {
            // This branch builds the intent from Utils.context rather than from the fragment's own
            // context.
            val intent1 = Intent(Utils.context, PadCheckActivity::class.java)
            intent1.putExtra("mqtt msg data", data)
            startActivityForResult(intent1, 20027)
        } catch (e: Exception) {
            Snackbar.make(requireView(), "测试模式异常", Snackbar.LENGTH_LONG).show()
        }


    } else {
        val data = Gson().fromJson<RespPadUserData.RespResult>(
            "{\"patient_name\":\"小易\",\"sex\":\"1\"}",
            RespPadUserData.RespResult::class.java
        )
        val intent1 = Intent(context, PadCheckActivity::class.java)
        intent1.putExtra("scan data", data)
        intent1.putExtra("current type", R.id.nakedEyeCheckBox)
        startActivityForResult(intent1, 20027)
    }
}

fun Activity.testStart() {
    // Activity counterpart of Fragment.testStart, with the same data, extras and request code; its
    // error snackbar anchors to the currently focused view.
    if (0 == scenesCodeVue) {
        val data = Gson().fromJson<ReqMqttMessage.Data>(
            "{\"device_name\":\"演示设备\",\"api_key\":\"演示\",\"name\":\"小易\",\"id\":\"1\",\"grade_class_name\":\"1班\",\"type\":\"vision\",\"grade_name\":\"三年级\",\"age\":6,\"vision_measure_type\":\"5.3\"}",
            ReqMqttMessage.Data::class.java
        )
        try {
            val intent1 = Intent(Utils.context, PadCheckActivity::class.java)
            intent1.putExtra("mqtt msg data", data)
            startActivityForResult(intent1, 20027)
        } catch (e: Exception) {
            Snackbar.make(
                this.currentFocus,
                "测试模式异常", Snackbar.LENGTH_LONG
            ).show()
        }


    } else {
        val data = Gson().fromJson<RespPadUserData.RespResult>(
            "{\"patient_name\":\"小易\",\"sex\":\"1\"}",
            RespPadUserData.RespResult::class.java
        )
        val intent1 = Intent(this, PadCheckActivity::class.java)
        intent1.putExtra("scan data", data)
        intent1.putExtra("current type", R.id.nakedEyeCheckBox)
        startActivityForResult(intent1, 20027)
    }
}

fun Activity.switchScreen(){
    // A tablet currently in portrait is switched to landscape, and any other device not in
    // portrait is switched to portrait. Otherwise requestedOrientation is left unchanged.
    if (isTablet(resources)) {
        if (resources.configuration.orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }
    } else {
        if (resources.configuration.orientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }
}

fun Activity.goPadHomeActivity(){
    // Finishing after the start takes this screen off the back stack, so Back does not return to
    // it.
    startActivity(Intent(this, PadHomeActivity::class.java))
    this.finish()
}

fun Fragment.goPadHomeActivity(){
    // Finishes the host activity if the fragment is still attached to one.
    startActivity(Intent(this.context, PadHomeActivity::class.java))
    this.activity?.finish()
}

/**
 * Age bands map to fixed values: 3 to 6 gives 52, 7 to 10 gives 55 and 11 to 14 gives 58. Every
 * other age, including under 3 and negative, gives 63; for example, age 8 returns 55.
 */
fun getEyeDistanceByAge(age: Int): Int = when {
    3 <= age && 6 >= age -> {
        52
    }
    7 <= age && 10 >= age -> {
        55
    }
    11 <= age && 14 >= age -> {
        58
    }
    else -> {
        63
    }
}
