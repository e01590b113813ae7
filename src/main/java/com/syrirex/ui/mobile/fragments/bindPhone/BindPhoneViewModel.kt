/*
 * Validates a phone number and verification code, requests an SMS code through UserRepo and binds
 * the phone, exposing results to the UI as read-only LiveData. Each validator sets its error field
 * to an empty string when the input is valid or to a localized message otherwise, and returns true
 * on failure so callers can stop early. Sending a code disables the send control, then a
 * CountDownTimer feeds the remaining milliseconds to tick and re-enables sending when it finishes.
 * Binding runs only after the phone and the six-character code pass validation.
 */
package com.syrirex.ui.mobile.fragments.bindPhone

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

class BindPhoneViewModel(private val appContext: Context, internal val userRepo: UserRepo) : UIViewModel() {

    /**
     * Holds the one running cooldown, replaced after each successful send.
     */
    internal var countDownTimer: CountDownTimer? = null

    internal val _enableSendVerifyCode = MutableLiveData<Boolean>()
    val enableSendVerifyCode = _enableSendVerifyCode.asLiveData()

    private val _phoneError = MutableLiveData<String>()
    val phoneError = _phoneError.asLiveData()

    private val _verifyCodeError = MutableLiveData<String>()
    val verifyCodeError = _verifyCodeError.asLiveData()

    private val _passError = MutableLiveData<String>()
    val passError = _passError.asLiveData()

    private val _rePassError = MutableLiveData<String>()
    val rePassError = _rePassError.asLiveData()

    private val _bindPhoneSuccess = MutableLiveData<Boolean>()
    val bindPhoneSuccess = _bindPhoneSuccess.asLiveData()

    internal val _tick = MutableLiveData<Long>()
    val tick = _tick.asLiveData()

    fun sendSMSVerifyCode(phone: String) = launchTask {
        if (isInvalidPhone(phone)) return@launchTask
        // Sending stays off from before the request until the request fails or the countdown
        // finishes.
        _enableSendVerifyCode.value = false
        // A failed request re-enables sending, so another code can be asked for.
        try { userRepo.sendSMSVerifyCode(phone) } catch (e: Exception) { _enableSendVerifyCode.value = true; throw e }
        // Cancelling the earlier timer stops an older countdown from re-enabling sending or
        // overwriting tick while the new one runs.
        countDownTimer?.cancel()
        // 60 second cooldown, ticking every second, before another code can be requested
        countDownTimer = object : CountDownTimer(60000, 1000) {
            override fun onFinish() {
                _enableSendVerifyCode.value = true
            }

            override fun onTick(millisUntilFinished: Long) {
                // Receives the milliseconds remaining, starting near 60000 and stepping down by
                // about 1000.
                _tick.value = millisUntilFinished
            }

        }.start()
    }

    fun bindPhoneAndCreatePassword(id: Long, authToken: String, phone: String, verifyCode: String) =
        launchTask {
            // The || short-circuits, so an invalid phone leaves verifyCodeError unchanged.
            if (isInvalidPhone(phone) || isInvalidCode(verifyCode)) return@launchTask
            // _bindPhoneSuccess is set only if this call returns without throwing.
            userRepo.bindPhoneAndLogin(id, authToken, phone, verifyCode)
            _bindPhoneSuccess.value = true
        }

    private fun isInvalidPassword(password: String): Boolean {
        val len = password.length
        val invalid = len !in 8..15
        _passError.value = if (invalid.not()) "" else appContext.getString(R.string.error_invalid_password)
        return invalid
    }

    private fun isInvalidVerifyPassword(verifyPassword: String, pass: String?): Boolean {
        val notEquals = verifyPassword != pass
        _rePassError.value = if (!notEquals) "" else appContext.getString(R.string.error_invalid_repeat_password)
        return notEquals
    }

    private fun isInvalidCode(code: String): Boolean {
        // Only the length is checked, so "abcdef" passes and "12345" fails.
        val invalid = code.length != 6
        _verifyCodeError.value = if (invalid.not()) "" else appContext.getString(R.string.error_invalid_verify_code)
        return invalid
    }

    internal fun isInvalidPhone(phone: String): Boolean {
        // matches() requires the whole string to fit the pattern, so a number with extra text
        // around it is rejected.
        val invalid = !Patterns.PHONE.matcher(phone).matches()
        _phoneError.value = if (!invalid) "" else appContext.getString(R.string.error_invalid_phone)
        return invalid
    }
}
