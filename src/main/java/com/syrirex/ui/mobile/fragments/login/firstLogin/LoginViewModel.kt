/*
 * ViewModel for an SMS login screen. It checks the phone number and code, sends a verification
 * code and logs in through UserRepo. Every result goes out through the LiveData fields that the UI
 * observes: error texts, the send-button state, countdown ticks, login success and the
 * organization conflict. The validators write their error text as a side effect of each check. The
 * timer field is shared between sends.
 */
package com.syrirex.ui.mobile.fragments.login.firstLogin

import android.content.Context
import android.os.CountDownTimer
import android.util.Patterns
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.syrirex.R
import com.syrirex.common.UIViewModel
import com.syrirex.common.asLiveData
import com.syrirex.common.networkScope
import com.syrirex.common.toast
import com.syrirex.repo.UserRepo
import com.lorretec.api.api.RespSmsLogin
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LoginViewModel @Inject constructor(
    private val appContext: Context,
    private val userRepo:UserRepo
) :UIViewModel() {

    /**
     * Kept between calls so that a new send can cancel the countdown that is still running.
     */
    private var countDownTimer: CountDownTimer? = null
    private val _enableSendVerifyCode = MutableLiveData<Boolean>()
    private val _phone = MutableLiveData<Boolean>()
    private val _verifyCodeError = MutableLiveData<String>()
    private val _phoneError = MutableLiveData<String>()
    private val _tick = MutableLiveData<Long>()  //倒计时
    private val _smsCodeLoginSuccess = MutableLiveData<Boolean>()
    /**
     * Holds the response result when the fast login returns error code 6044.
     */
    private val _organizationConflict = MutableLiveData<RespSmsLogin>()

    val smsCodeLoginSuccess: LiveData<Boolean> = _smsCodeLoginSuccess.asLiveData()
    val organizationConflict: LiveData<RespSmsLogin> = _organizationConflict.asLiveData()

    val enableSendVerifyCode: LiveData<Boolean> = _enableSendVerifyCode.asLiveData()
    val phone: LiveData<Boolean> = _phone.asLiveData()
    val verifyCodeError: LiveData<String> = _verifyCodeError.asLiveData()
    val phoneError: LiveData<String> = _phoneError.asLiveData()
    val tick: LiveData<Long> = _tick.asLiveData()

    /**
     * The fast path runs only when isFast is true and an invitation code is present. Any other
     * case goes straight to userRepo.smsCodeLogin with the given invitation code and force.
     */
    fun smsCodeLogin(phone:String,code:String,organizationInvitationCode:String? = null,force: Boolean? = null,isFast:Boolean) =
        launchTask {
            // The || short-circuits, so an invalid phone skips the code check and leaves
            // verifyCodeError unchanged.
            if (phone.isInvalidPhone() || code.isInvalidCode()) return@launchTask
            if (isFast&&!organizationInvitationCode.isNullOrEmpty()){
                // execute() is a blocking call, so it runs on the network scope's context.
                // LiveData values are then set back on Dispatchers.Main.
                withContext(networkScope.coroutineContext){
                    val response = userRepo.smsFastCodeLogin(phone, code, organizationInvitationCode).execute()
                    when {
                        // Checked before success: 6044 publishes the result instead of signalling
                        // login success.
                        response.body()?.errorCode()==6044 -> {
                            withContext(Dispatchers.Main){
                                _organizationConflict.value = response.body()?.result
                            }
                        }
                        response.body()?.isApiSuccessful() == true -> {
                            withContext(Dispatchers.Main){
                                 // After the fast login succeeds, a second standard login runs
                                 // with no invitation code and force false, and only then is
                                 // success signalled.
                                 userRepo.smsCodeLogin(phone, code, null, false)
                                _smsCodeLoginSuccess.value = true
                            }
                        }
                        else -> {
                            // When the body is null, no toast is shown and no LiveData changes, so
                            // the UI gets no result.
                            val body = response.body()
                            if (body != null) {
                                withContext(Dispatchers.Main){
                                    appContext.toast(body.apiErrorMessage())
                                }
                            }

                        }
                    }
                }
            }else{
                userRepo.smsCodeLogin(phone, code, organizationInvitationCode, force)
                _smsCodeLoginSuccess.value = true
            }
        }


    /**
     * Skips all validation and signals success as soon as the repo call returns.
     */
    fun smsCodeLoginTest() = launchTask {
        userRepo.smsCodeLoginTest()
        _smsCodeLoginSuccess.value = true
    }


    /**
     * The send button is disabled before the request. It is re-enabled on failure or when the
     * countdown finishes.
     */
    fun sendSMSVerifyCode(phone: String) = launchTask {
        if (phone.isInvalidPhone()) return@launchTask
        _enableSendVerifyCode.value = false
        // A failed request re-enables sending, so another code can be asked for.
        try { userRepo.sendSMSVerifyCode(phone) } catch (e: Exception) { _enableSendVerifyCode.value = true; throw e }
        // Only one timer ticks at a time. Two running timers would both write tick and finish at
        // different times.
        countDownTimer?.cancel()
        // 60 s countdown, ticking every 1000 ms. tick receives the remaining milliseconds, about
        // 59000 down to 0. After a sent code, sending is re-enabled only in onFinish.
        countDownTimer = object : CountDownTimer(60 * 1000L, 1000L) {
            override fun onFinish() {
                _enableSendVerifyCode.value = true
            }

            override fun onTick(millisUntilFinished: Long) {
                _tick.value = millisUntilFinished
            }
        }.start()
    }


    /**
     * Only the length is checked: exactly 6 characters passes, so "abcdef" is valid and "12345" is
     * not. verifyCodeError is set to an empty string when the code is valid, or to the error text
     * otherwise.
     */
    private fun String.isInvalidCode(): Boolean {
        val length = this.length
        val isSuccess = length == 6
        _verifyCodeError.value = if (isSuccess) "" else appContext.getString(R.string.error_invalid_verify_code)
        return !isSuccess
    }

    private fun String.isInvalidPhone(): Boolean {
        // matches() requires the whole string to fit Patterns.PHONE, not just a substring of it.
        val isSuccess = Patterns.PHONE.matcher(this).matches()
        _phoneError.value = if (isSuccess) "" else appContext.getString(R.string.error_invalid_phone)
        return !isSuccess
    }
}
