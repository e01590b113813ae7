/*
 * Handles the WeChat SDK callback that reaches the hosting activity and acts on the response by
 * its error code. A successful auth hands the returned code to WXEntryViewModel, either to log in
 * or to bind WeChat, depending on the request's state string. The view model's login result then
 * drives the screen: success shows a toast, goes back and sends a broadcast, while a result that
 * needs a phone first swaps in BindPhoneFragment. Both observers are attached before the SDK
 * intent is handled.
 */
package com.syrirex.ui.mobile.fragments.wxlogin

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.syrirex.R
import com.syrirex.common.handleException
import com.syrirex.common.isUatServer
import com.syrirex.common.safeObserver
import com.syrirex.common.toast
import com.syrirex.ui.mobile.fragments.bindPhone.BindPhoneFragment
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel

import timber.log.Timber

/**
 * 微信登录流程:
 * 1. 调起微信，获取 code
 * 2. 使用 code 请求 server 登录
 *    if 登录成功: 直接返回
 *    else if 需要先绑定手机: 跳转至绑定手机页面
 */
class WXEntryFragment : Fragment(), IWXAPIEventHandler {

    /**
     * Injected lazily by Koin and first used in onActivityCreated, where the app is registered
     * before the intent is handled.
     */
    private val wxApi by inject<IWXAPI>()
    private val viewModel: WXEntryViewModel by viewModel()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_wxlogin, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // A result that is neither successful nor flagged for phone binding does nothing, so the
        // screen stays open.
        viewModel.thirdLoginResult.observe(this, safeObserver {
            if (it.isSuccess) {
                context?.toast("微信登录成功")
                activity?.onBackPressed()
                context?.sendBroadcast(Intent("com.syrirex.broadcast.login.wechat_success"))
            } else if (it.shouldGoBindPhoneFirst) {
                goBindPhone(it.userId, it.authToken)
            }
        })
        // Errors from either launched task arrive here; the screen is left after the error is
        // handled.
        viewModel.error.observe(this, safeObserver { throwable: Throwable ->
            context?.handleException(throwable)
            activity?.onBackPressed()
        })

        wxApi.registerApp("YOUR_WECHAT_APP_ID")
        // Throws if the fragment has no activity; otherwise the SDK parses the activity's launch
        // intent and calls back onResp or onReq on this fragment.
        wxApi.handleIntent(activity!!.intent, this)
    }

    override fun onResp(resp: BaseResp?) {
        if (null == resp) return

        when (resp.errCode) {

            // The ban message differs between the UAT server and other servers, and the activity
            // is closed in both cases.
            BaseResp.ErrCode.ERR_BAN -> {
                if (isUatServer) {
                    context?.toast("测试版本不支持使用微信，请使用正式版")
                } else {
                    context?.toast("微信登录失败")
                }
                activity?.finish()
            }

            // 用户拒绝授权
            BaseResp.ErrCode.ERR_AUTH_DENIED -> {
                context?.toast("微信授权失败")
                activity?.finish()
            }

            // 用户取消
            BaseResp.ErrCode.ERR_USER_CANCEL -> {
                context?.toast("您取消了微信登录操作")
                activity?.finish()
            }

            // Send failures and common errors are only logged and leave the activity open.
            BaseResp.ErrCode.ERR_SENT_FAILED -> Timber.i("wx sent failed!")

            BaseResp.ErrCode.ERR_COMM -> Timber.i("wx comm!")

            // Only auth and share responses are acted on; any other response type is ignored.
            BaseResp.ErrCode.ERR_OK -> when (resp.type) {

                // 授权结果
                ConstantsAPI.COMMAND_SENDAUTH -> {
                    // 拿到 code
                    val sendAuthResp = (resp as SendAuth.Resp)
                    Timber.d("WeChat Auth Success - ${sendAuthResp.state}")
                    // The state string picks the action, so "aeye_login" runs thirdLogin; any
                    // other state does nothing and leaves the screen open.
                    when (sendAuthResp.state) {
                        "aeye_bind" -> bindWeChat(sendAuthResp)
                        "aeye_login" -> thirdLogin(sendAuthResp)
                    }
                }

                // 分享结果
                ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX -> {
                    activity?.finish()
                }

            }
        }
    }

    private fun thirdLogin(sendAuthResp: SendAuth.Resp) {
        viewModel.thirdLogin(sendAuthResp.code)
    }

    private fun bindWeChat(sendAuthResp: SendAuth.Resp) {
        // invokeOnCompletion goes back after the job finishes, whether it succeeded, failed or was
        // cancelled.
        viewModel.bindWeChat(sendAuthResp.code).invokeOnCompletion { activity?.onBackPressed() }
    }

    /**
     * 第三方登陆成功，但没有绑定手机号，显示绑定手机号界面
     */
    private fun goBindPhone(userId: Long, authToken: String) {
        // This is a no-op without a fragment manager, and because nothing is added to the back
        // stack, back leaves rather than returning here.
        fragmentManager?.beginTransaction()?.replace(R.id.navHost, BindPhoneFragment.create(userId, authToken))?.commit()
    }

    /**
     * Incoming requests are only logged.
     */
    override fun onReq(req: BaseReq?) {
        Timber.d("onReq: $req")
    }

}
