/*
 * Robolectric tests of LoginActivity's forms against the stub server: SMS-code login, password
 * login, registration, password reset, and the checks behind them. `open` chooses between the
 * login and register forms through an intent extra. `smsCode` waits until the stub server has
 * recorded a code for a phone and returns it. `landsOnHome` waits for the next screen and checks
 * that it is HomeActivity and that the authenticator reports a login. Tests that change
 * process-wide settings (the server address, `LTPValue`) restore them in `finally`.
 */
package com.syrirex.ui.mobile.fragments.login

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.textfield.TextInputLayout
import com.syrirex.AppTest
import com.syrirex.R
import com.syrirex.common.LTPValue
import com.syrirex.ui.mobile.activities.HomeActivity
import com.syrirex.ui.mobile.activities.LoginActivity
import com.syrirex.ui.view.AEyeButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** P2-P5: SMS-code login, password login, register and password reset, and the rules they rest on. */
class LoginTest : AppTest() {
    private lateinit var screen: LoginActivity

    private fun open(register: Boolean = false) {
        // `IN_IS_REGISTER` makes the activity open on the register form instead of the login form.
        screen = launch(LoginActivity::class.java, Intent(app, LoginActivity::class.java).putExtra(LoginActivity.IN_IS_REGISTER, register))
    }

    /**
     * The register form's fields are found through their TextInputLayout, which is why this helper
     * reads `editText`.
     */
    private fun typeIn(layout: Int, text: String) = screen.findViewById<TextInputLayout>(layout).editText!!.setText(text)

    private fun click(id: Int) = screen.findViewById<TextView>(id).performClick()

    private fun smsCode(phone: String): String {
        // The code is sent by a background request, so the test polls until the server has one for
        // this phone.
        waitUntil { server.lastSmsCode(phone) != null }
        return server.lastSmsCode(phone)
    }

    private fun landsOnHome() {
        waitUntil { nextScreen() != null }
        assertEquals(HomeActivity::class.java.name, nextScreen())
        assertTrue(authenticator.isLogin())
    }

    @Test
    fun smsCodeLoginLandsOnHome() {
        open()
        screen.findViewById<EditText>(R.id.phone).setText("13900000001")
        click(R.id.sendVerifyCodeBtn)
        screen.findViewById<EditText>(R.id.verifyCode).setText(smsCode("13900000001"))
        click(R.id.loginBtn)

        landsOnHome()
    }

    @Test
    fun accountOfAnotherOrganisationIsAskedBeforeMovingToTheNewOne() {
        val user = server.addUser("13900000002", "password1")
        server.addOrganization("ORG002", "第二小学")
        // The user belongs to ORG001, while the invitation code names ORG002. Login must stop at a
        // confirmation dialog and only move the user after OK.
        server.setOrganization(user, "ORG001")
        open()
        screen.findViewById<EditText>(R.id.phone).setText(user.phone)
        click(R.id.sendVerifyCodeBtn)
        screen.findViewById<EditText>(R.id.verifyCode).setText(smsCode(user.phone))
        screen.findViewById<EditText>(R.id.invitationCode).setText("ORG002")
        click(R.id.loginBtn)

        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("是否绑定到机构", dialog.findViewById<TextView>(R.id.vPatientName).text.toString())
        assertEquals(null, nextScreen())
        dialog.findViewById<AEyeButton>(R.id.vOk).performClick()

        landsOnHome()
        assertEquals("ORG002", server.user(user.phone).organizationCode)
    }

    @Test
    fun countDownHoldsTheSendButtonForSixtySeconds() {
        open()
        screen.findViewById<EditText>(R.id.phone).setText("13900000003")
        click(R.id.sendVerifyCodeBtn)
        smsCode("13900000003")
        val send = screen.findViewById<TextView>(R.id.sendVerifyCodeBtn)
        // The count-down starts once the server has answered: wait for its first tick, which shows 60 or,
        // a millisecond on, 59.
        val secondsShown = { (0L..60L).single { send.text.toString() == screen.getString(R.string.send_code_count_down, it) } }
        waitUntil { !send.isEnabled && send.text.toString() != screen.getString(R.string.btn_retrieve_verify_code) }
        val first = secondsShown()
        assertTrue(first >= 59)

        // Two seconds later the shown count must be exactly two lower. After a further 60 seconds
        // the button is usable again with its usual label.
        pass(Duration.ofSeconds(2))
        assertEquals(first - 2, secondsShown())
        pass(Duration.ofSeconds(60))
        assertTrue(send.isEnabled)
        assertEquals(screen.getString(R.string.btn_retrieve_verify_code), send.text.toString())
    }

    @Test
    fun wrongSmsCodeIsRefusedAndSendingIsAllowedAgain() {
        open()
        screen.findViewById<EditText>(R.id.phone).setText("13900000004")
        click(R.id.sendVerifyCodeBtn)
        smsCode("13900000004")
        // The entered code is 000000, or 111111 if the real code happens to be 000000, so it is
        // always wrong.
        screen.findViewById<EditText>(R.id.verifyCode).setText("000000".takeIf { it != server.lastSmsCode("13900000004") } ?: "111111")
        click(R.id.loginBtn)

        val send = screen.findViewById<TextView>(R.id.sendVerifyCodeBtn)
        // The send button becoming enabled again shows the refusal was handled, with no login and
        // no next screen.
        waitUntil { send.isEnabled }
        assertFalse(authenticator.isLogin())
        assertEquals(null, nextScreen())
    }

    @Test
    fun failedSendingLeavesTheSendButtonUsable() {
        // Nothing answers at this address, so each screen's request for a code fails.
        System.setProperty("app.server", "http://127.0.0.1:1/")
        try {
            /** Whether the send button is usable once the failure is told. */
            fun sendFails(usable: (TextView) -> Boolean): Boolean {
                // The toasts shown so far are counted first, so the wait ends on the toast for
                // this failure.
                val toasts = ShadowToast.shownToastCount()
                click(R.id.sendVerifyCodeBtn)
                waitUntil { ShadowToast.shownToastCount() > toasts }
                return usable(screen.findViewById(R.id.sendVerifyCodeBtn))
            }
            open()
            screen.findViewById<EditText>(R.id.phone).setText("13900000010")
            // Each form signals usable send buttons differently: the login and reset forms through
            // `isEnabled`, the register form through `isClickable`.
            val login = sendFails { it.isEnabled }
            open(register = true)
            typeIn(R.id.phone, "13900000010")
            val register = sendFails { it.isClickable }
            // The reset form is only reached from the password-login form.
            openPhoneLogin()
            click(R.id.resetPasswordBtn)
            pass(Duration.ofMillis(500))
            screen.findViewById<EditText>(R.id.phone).setText("13900000010")
            val reset = sendFails { it.isEnabled }
            assertEquals(listOf(true, true, true), listOf(login, register, reset))
        } finally {
            // The stub server's address is restored even if an assertion failed, so later tests
            // reach it.
            System.setProperty("app.server", server.url())
        }
    }

    @Test
    fun trialLoginAfterABackFromPasswordLoginOnlyHandsBackTheResult() {
        // This test runs with the global `LTPValue` set to 1, and it is reset to 0 afterwards.
        LTPValue = 1
        try {
            openPhoneLogin()
            screen.onBackPressed()
            pass(Duration.ofMillis(500))
            screen.findViewById<EditText>(R.id.phone).setText("13900000011")
            click(R.id.sendVerifyCodeBtn)
            screen.findViewById<EditText>(R.id.verifyCode).setText(smsCode("13900000011"))
            click(R.id.loginBtn)

            // The activity must finish with RESULT_OK and start no next screen.
            waitUntil { screen.isFinishing }
            pass(Duration.ofMillis(100))
            assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
            assertEquals(null, nextScreen())
        } finally {
            LTPValue = 0
        }
    }

    /**
     * Opens the login form and switches to password login, leaving 500 ms for the form to swap.
     */
    private fun openPhoneLogin() {
        open()
        click(R.id.loginWithPhone)
        pass(Duration.ofMillis(500))
    }

    @Test
    fun passwordLoginLandsOnHome() {
        server.addUser("13900000005", "password5")
        openPhoneLogin()
        screen.findViewById<EditText>(R.id.phone).setText("13900000005")
        screen.findViewById<EditText>(R.id.password).setText("password5")
        click(R.id.loginBtn)

        landsOnHome()
    }

    @Test
    fun unregisteredPhoneIsOfferedRegistration() {
        openPhoneLogin()
        screen.findViewById<EditText>(R.id.phone).setText("13900000006")
        screen.findViewById<EditText>(R.id.password).setText("password6")
        click(R.id.loginBtn)

        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        pass(Duration.ofMillis(500))

        assertTrue(screen.findViewById<TextInputLayout>(R.id.verifyPassword) != null)
    }

    @Test
    fun registerLandsOnHome() {
        open(register = true)
        typeIn(R.id.phone, "13900000007")
        click(R.id.sendVerifyCodeBtn)
        typeIn(R.id.verifyCode, smsCode("13900000007"))
        typeIn(R.id.password, "password7")
        typeIn(R.id.verifyPassword, "password7")
        click(R.id.registerBtn)

        landsOnHome()
        // Registering must store the chosen password on the server.
        assertEquals("password7", server.user("13900000007").password)
    }

    @Test
    fun registerChecksEachInput() {
        open(register = true)
        // Clicks register and returns the named field's error text, or "" when it has none.
        fun errorAfterRegister(id: Int): String {
            click(R.id.registerBtn)
            pass(Duration.ZERO)
            return screen.findViewById<TextInputLayout>(id).error?.toString() ?: ""
        }
        // "12" is too short to be a phone number.
        typeIn(R.id.phone, "12")
        assertEquals(screen.getString(R.string.error_invalid_phone), errorAfterRegister(R.id.phone))

        typeIn(R.id.phone, "13900000008")
        // A five-digit code is refused; the six-digit code that follows passes.
        typeIn(R.id.verifyCode, "12345")
        assertEquals(screen.getString(R.string.error_invalid_verify_code), errorAfterRegister(R.id.verifyCode))

        typeIn(R.id.verifyCode, "123456")
        // Passwords of 7 and 16 characters are refused, while the 15-character one below passes;
        // this is confirmed by the empty password error at the end.
        for (password in listOf("1234567", "1234567890123456")) {
            typeIn(R.id.password, password)
            assertEquals(screen.getString(R.string.error_invalid_password), errorAfterRegister(R.id.password))
        }

        typeIn(R.id.password, "123456789012345")
        // The repeated password differs only in its last character.
        typeIn(R.id.verifyPassword, "123456789012346")
        assertEquals(screen.getString(R.string.error_invalid_repeat_password), errorAfterRegister(R.id.verifyPassword))
        assertEquals("", screen.findViewById<TextInputLayout>(R.id.password).error?.toString() ?: "")
        // After all these refusals no account may exist for the phone.
        assertEquals(null, server.user("13900000008"))
    }

    @Test
    fun resetPasswordStoresTheNewPassword() {
        server.addUser("13900000009", "oldpassword")
        openPhoneLogin()
        click(R.id.resetPasswordBtn)
        pass(Duration.ofMillis(500))
        screen.findViewById<EditText>(R.id.phone).setText("13900000009")
        click(R.id.sendVerifyCodeBtn)
        screen.findViewById<EditText>(R.id.verifyCode).setText(smsCode("13900000009"))
        screen.findViewById<EditText>(R.id.password).setText("newpassword")
        // On the reset form the login button submits the new password; the test then waits until
        // the server holds it.
        click(R.id.loginBtn)

        waitUntil { server.user("13900000009").password == "newpassword" }
    }
}
