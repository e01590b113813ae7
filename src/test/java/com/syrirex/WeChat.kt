package com.syrirex

import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.os.Bundle
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import org.koin.core.context.loadKoinModules
import org.koin.dsl.module
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy

/**
 * The WeChat app on this device, as the app meets it: installed, handed the app's requests (the SDK hands them
 * over only to WeChat's signed app, so here they are kept), and answering through the app's callback screen.
 */
class WeChat(private val app: App) {
    val requests = mutableListOf<BaseReq>()

    init {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = PACKAGE
            applicationInfo = ApplicationInfo().apply { packageName = PACKAGE }
            signatures = arrayOf(Signature("0badc0de"))
        })
        val sdk = WXAPIFactory.createWXAPI(app, "YOUR_WECHAT_APP_ID")
        val api = Proxy.newProxyInstance(IWXAPI::class.java.classLoader, arrayOf(IWXAPI::class.java)) { _, method, args ->
            if (method.name == "sendReq") requests.add(args[0] as BaseReq) else method.invoke(sdk, *(args ?: emptyArray()))
        } as IWXAPI
        loadKoinModules(module(override = true) { single { api } })
    }

    /** The intent WeChat starts when the user allows a sign-in request (by default the app's last); [code] is what it grants. */
    fun authorises(code: String, state: String = (requests.last() as SendAuth.Req).state): Intent {
        val answer = Bundle()
        SendAuth.Resp().also {
            it.errCode = BaseResp.ErrCode.ERR_OK
            it.code = code
            it.state = state
        }.toBundle(answer)
        answer.putString("wx_token_key", "com.tencent.mm.openapi.token")
        val weChat = object : ContextWrapper(app) {
            override fun getPackageName() = PACKAGE
        }
        MMessageActV2.send(weChat, MMessageActV2.Args().apply {
            targetPkgName = app.packageName
            content = "weixin://sendresp?appid=YOUR_WECHAT_APP_ID"
            bundle = answer
        })
        return shadowOf(app).nextStartedActivity
    }

    companion object {
        const val PACKAGE = "com.tencent.mm"
    }
}
