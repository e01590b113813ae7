/*
 * Drives a password-reset screen. It checks the phone number, SMS code and new password, publishes
 * an error message for each field through LiveData, and calls the user repository only once those
 * checks pass. Sending an SMS code turns sending off, then a 60-second countdown publishes the
 * remaining milliseconds each second and turns sending back on when it ends. Each validator
 * returns its verdict and also writes its field's error, where an empty string means no error.
 */
package com.syrirex.ui.mobile.fragments.login.resetPassword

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

class ResetPasswordViewModel(
    private val appContext: Context,
    private val userRepo: UserRepo
) : UIViewModel() {
    private val _resetPasswordSuccess = MutableLiveData<Boolean>()
    val resetPasswordSuccess: LiveData<Boolean> = _resetPasswordSuccess.asLiveData()
    private val _enableSendVerifyCode = MutableLiveData<Boolean>()
    val enableSendVerifyCode: LiveData<Boolean> = _enableSendVerifyCode.asLiveData()
    private val _phoneError = MutableLiveData<String>()
    val phoneError: LiveData<String> = _phoneError.asLiveData()
    private val _verifyCodeError = MutableLiveData<String>()
    val verifyCodeError: LiveData<String> = _verifyCodeError.asLiveData()
    private val _passError = MutableLiveData<String>()
    val passError: LiveData<String> = _passError.asLiveData()
    private val _rePassError = MutableLiveData<String>()
    val rePassError: LiveData<String> = _rePassError.asLiveData()
    private val _tick = MutableLiveData<Long>()
    val tick: LiveData<Long> = _tick.asLiveData()
    private var countDownTimer: CountDownTimer? = null
    fun resetPassword(phone: String, pass: String, code: String): Job =
        launchTask {
            // The checks short-circuit, so if the phone fails, the code and password checks never
            // run and their error fields keep whatever they held before.
            if (isInvalidPhone(phone) || isInvalidCode(code) || isInvalidPassword(pass)) {
                return@launchTask
            }
            userRepo.resetPassword(phone, pass, code)
            // This line is reached only when the repository call returns without throwing; a
            // thrown exception skips it.
            _resetPasswordSuccess.value = true
        }

    fun sendSMSVerifyCode(phone: String): Job = launchTask {
        if (isInvalidPhone(phone)) {
            return@launchTask
        }
        // Sending stays off from here until the countdown finishes or the request fails.
        _enableSendVerifyCode.value = false
        // A failed request re-enables sending, so another code can be asked for.
        try { userRepo.sendSMSVerifyCode(phone) } catch (e: Exception) { _enableSendVerifyCode.value = true; throw e }
        // Cancelling any running timer first stops two countdowns from both writing tick and both
        // turning sending back on.
        countDownTimer?.cancel()
        // 60 s resend cooldown, ticking once per second
        countDownTimer = object : CountDownTimer(60000L, 1000L) {
            override fun onTick(millisUntilFinished: Long) {
                _tick.value = millisUntilFinished
            }

            override fun onFinish() {
                _enableSendVerifyCode.value = true
            }
        }.start()
    }

    private fun isInvalidPassword(password: String) : Boolean {
        // The range is inclusive, so 8 and 15 characters pass, while 7 or 16 fail.
        val isInvalid = password.length !in 8..15
        _passError.value =
            if (isInvalid) appContext.getString(R.string.error_invalid_password) else ""
        return isInvalid
    }

    private fun isInvalidVerifyPassword(verifyPassword: String, password: String?): Boolean {
        // A null password never equals the non-null repeat, so that case always counts as invalid.
        val isInvalid = verifyPassword != password
        _rePassError.value =
            if (isInvalid) appContext.getString(R.string.error_invalid_repeat_password) else ""
        return isInvalid
    }

    private fun isInvalidCode(verifyCode: String): Boolean {
        // Only the length is checked, so any six characters pass, whether or not they are digits.
        val isInvalid = verifyCode.length != 6
        _verifyCodeError.value =
            if (isInvalid) appContext.getString(R.string.error_invalid_verify_code) else ""
        return isInvalid
    }

    private fun isInvalidPhone(phone: String): Boolean {
        val isInvalid = !Patterns.PHONE.matcher(phone).matches()
        _phoneError.value =
            if (isInvalid) appContext.getString(R.string.error_invalid_phone) else ""
        return isInvalid
    }
}
