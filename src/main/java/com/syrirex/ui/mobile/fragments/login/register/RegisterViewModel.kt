/*
 * Validates a phone sign-up form and runs the SMS verification-code flow, reporting to the UI
 * through LiveData. register chains four checks with ||, so checking stops at the first failing
 * field and later fields keep their previous error values; only when all pass does it call the
 * repository and post success. sendSMSVerifyCode disables sending, requests a code, then starts a
 * countdown that posts the remaining time and re-enables sending when it ends.
 */
package com.syrirex.ui.mobile.fragments.login.register

import android.content.Context
import android.os.CountDownTimer
import android.util.Patterns
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.syrirex.R
import com.syrirex.common.UIViewModel
import com.syrirex.common.asLiveData
import com.syrirex.repo.UserRepo
import kotlinx.coroutines.Job

class RegisterViewModel(
    private val appContext: Context,
    private val userRepo: UserRepo
) : UIViewModel() {
    /**
     * Only one countdown is kept; it is cancelled before being replaced so that repeated sends
     * never run two timers at once.
     */
    private var countDownTimer: CountDownTimer? = null

    private val _registerSuccess = MutableLiveData<Boolean>()
    val registerSuccess: LiveData<Boolean> = _registerSuccess.asLiveData()

    private val _enableSendVerifyCode = MutableLiveData<Boolean>()
    val enableSendVerifyCode = _enableSendVerifyCode.asLiveData()

    private val _passError = MutableLiveData<String>()
    val passError = _passError.asLiveData()

    private val _verifyCodeError = MutableLiveData<String>()
    val verifyCodeError = _verifyCodeError.asLiveData()

    private val _rePassError = MutableLiveData<String>()
    val rePassError = _rePassError.asLiveData()

    private val _phoneError = MutableLiveData<String>()
    val phoneError = _phoneError.asLiveData()

    private val _tick = MutableLiveData<Long>()
    val tick = _tick.asLiveData()

    fun register(phone: String, password: String, verifyCode: String, rePass: String) =
        launchTask {
            val invalidInput =
                isInvalidPhone(phone)
                        || isInvalidCode(verifyCode)
                        || isInvalidPassword(password)
                        || isInvalidVerifyPassword(rePass, password)

            if (invalidInput) return@launchTask

            userRepo.registerAndLogin(phone, password, verifyCode)

            // Reached only if registerAndLogin returns without throwing.
            _registerSuccess.value = true
        }

    fun sendSMSVerifyCode(phone: String) = launchTask {
        if (isInvalidPhone(phone)) return@launchTask
        _enableSendVerifyCode.value = false

        // A failed request re-enables sending, so another code can be asked for.
        try { userRepo.sendSMSVerifyCode(phone) } catch (e: Exception) { _enableSendVerifyCode.value = true; throw e }

        countDownTimer?.cancel()
        // Runs for 60000 ms and ticks every 1000 ms, so tick receives roughly 59000, 58000 and so
        // on until onFinish.
        countDownTimer = object : CountDownTimer(60 * 1000L, 1000L) {
            override fun onFinish() {
                _enableSendVerifyCode.value = true
            }

            override fun onTick(timeRemain: Long) {
                _tick.value = timeRemain
            }
        }

        countDownTimer!!.start()
    }

    private fun isInvalidPassword(password: String): Boolean {
        // Inclusive range: 7 characters fails, while both 8 and 15 pass.
        val valid = password.length in 8..15
        // An empty string clears the field's error; every validator follows this pattern.
        _passError.value = if (valid) "" else appContext.getString(R.string.error_invalid_password)
        return !valid
    }

    private fun isInvalidVerifyPassword(rePass: String, pass: String?): Boolean {
        val valid = rePass == pass
        _rePassError.value = if (valid) "" else appContext.getString(R.string.error_invalid_repeat_password)
        return !valid
    }

    private fun isInvalidCode(verifyCode: String): Boolean {
        val valid = verifyCode.length == 6
        _verifyCodeError.value = if (valid) "" else appContext.getString(R.string.error_invalid_verify_code)
        return !valid
    }

    private fun isInvalidPhone(phone: String): Boolean {
        // matches() requires the whole input to fit the platform's phone pattern, not just part of
        // it.
        val valid = Patterns.PHONE.matcher(phone).matches()
        _phoneError.value = if (valid) "" else appContext.getString(R.string.error_invalid_phone)
        return !valid
    }
}
