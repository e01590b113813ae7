/*
 * Drives WeChat sign-in from the login screen through the WXEntryActivity callback, with the
 * test's server seeded first with the account, the binding and the code WeChat will grant. Each
 * test registers a code, calls logInWithWeChat and finishes with landsOnHome. One test covers an
 * account that already has a phone. The other walks the bind-phone screen, reading the SMS code
 * back from the server.
 */
package com.syrirex.ui.mobile.fragments.wxlogin

import android.view.View
import android.widget.EditText
import com.syrirex.AppTest
import com.syrirex.R
import com.syrirex.WeChat
import com.syrirex.ui.mobile.activities.HomeActivity
import com.syrirex.ui.mobile.activities.LoginActivity
import com.syrirex.ui.mobile.fragments.bindPhone.BindPhoneFragment
import com.syrirex.wxapi.WXEntryActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/** P6: WeChat login from the login screen, WeChat calling the app back, and binding a phone when the account has none. */
class WeChatLoginTest : AppTest() {
    private lateinit var weChat: WeChat

    @Before
    fun installWeChat() {
        // A fresh WeChat per test, built on the test app, so no test sees another's granted codes.
        weChat = WeChat(app)
    }

    /** The login screen's WeChat button asks WeChat to sign in; WeChat grants [code] and calls the app back. */
    private fun logInWithWeChat(code: String): WXEntryActivity {
        launch(LoginActivity::class.java).findViewById<View>(R.id.wechatLogin).performClick()
        // The button is clicked before the callback is launched, so the callback follows the app's
        // own sign-in request; the intent comes from weChat.authorises for the given code.
        return launch(WXEntryActivity::class.java, weChat.authorises(code))
    }

    private fun landsOnHome() {
        // Waits for any next screen before checking which one it is, then requires that the
        // authenticator reports a login.
        waitUntil { nextScreen() != null }
        assertEquals(HomeActivity::class.java.name, nextScreen())
        assertTrue(authenticator.isLogin())
    }

    @Test
    fun accountWithAPhoneLandsOnHome() {
        val user = server.addUser("13700000001", "password1")
        server.bindWeChat(user, "union1")
        server.addWeChatCode("code1", "openid1", "union1", "小明", "", 1)

        val callback = logInWithWeChat("code1")

        landsOnHome()
        assertTrue(callback.isFinishing)
        assertEquals(user.phone, authenticator.getLoginUser().phone)
    }

    @Test
    fun newWeChatUserBindsAPhoneThenLandsOnHome() {
        server.addWeChatCode("code2", "openid2", "union2", "小红", "", 2)

        val callback = logInWithWeChat("code2")
        // The code for a WeChat user without a phone leads the callback to the bind-phone fragment
        // in its nav host instead of home.
        waitUntil { callback.supportFragmentManager.findFragmentById(R.id.navHost) is BindPhoneFragment }
        assertEquals(null, server.weChatUser("union2").phone)
        callback.findViewById<EditText>(R.id.phone).setText("13700000002")
        callback.findViewById<View>(R.id.sendVerifyCodeBtn).performClick()
        // The verify code exists only after the send button has made the server issue one, so it
        // is polled for and then typed in.
        waitUntil { server.lastSmsCode("13700000002") != null }
        callback.findViewById<EditText>(R.id.verifyCode).setText(server.lastSmsCode("13700000002"))
        callback.findViewById<View>(R.id.loginBtn).performClick()

        landsOnHome()
        assertEquals("13700000002", server.weChatUser("union2").phone)
        assertEquals("小红", authenticator.getLoginUser().name)
    }
}
