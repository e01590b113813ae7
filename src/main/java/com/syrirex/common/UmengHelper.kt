package com.syrirex.common

import android.content.Context
import com.umeng.commonsdk.UMConfigure
import com.umeng.message.IUmengRegisterCallback
import com.umeng.message.PushAgent
import timber.log.Timber

/**
 * Umeng push: registers the device and sets the logged-in user as its alias. The vendor channels
 * (Xiaomi, Meizu, Huawei) need those vendors' push libraries, which are not part of this build, so
 * their registration is left out and the chain goes on.
 */
class UmengHelper private constructor(private val context: Context) {

    fun regMiPush() = this

    fun regMeizuPush() = this

    fun regHuaWeiPush() = this

    fun setAlias(id: Long) {
        PushAgent.getInstance(context).setAlias(id.toString(), "USER_ID") { success, message ->
            Timber.d("umeng alias $id: $success $message")
        }
    }

    companion object {
        fun register(context: Context): UmengHelper {
            UMConfigure.init(context, "YOUR_UMENG_APP_KEY", "official", UMConfigure.DEVICE_TYPE_PHONE, "YOUR_UMENG_MESSAGE_SECRET")
            PushAgent.getInstance(context).register(object : IUmengRegisterCallback {
                override fun onSuccess(deviceToken: String?) {
                    Timber.d("umeng device token: $deviceToken")
                }

                override fun onFailure(code: String?, message: String?) {
                    Timber.w("umeng register failed: $code $message")
                }
            })
            return UmengHelper(context.applicationContext ?: context)
        }
    }
}
