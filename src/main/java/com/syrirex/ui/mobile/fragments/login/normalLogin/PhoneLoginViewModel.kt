/*
 * Validates phone and password input, signs the user in through UserRepo, and exposes the outcome
 * to the UI as LiveData. normalLogin first runs both validators, which publish field errors. It
 * then takes one of two paths: a fast login with an invitation code, or a direct normal login. The
 * fast path's response can lead to organizationConflict, an error toast or a follow-up normal
 * login. Success is signalled by posting true to loginSuccess, and wechatLogin simply delegates to
 * the repository inside a task.
 */
package com.syrirex.ui.mobile.fragments.login.normalLogin

import android.content.Context
import android.util.Patterns
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.syrirex.R
import com.syrirex.common.AutoClearLiveData
import com.syrirex.common.UIViewModel
import com.syrirex.common.asLiveData
import com.syrirex.common.formJson
import com.syrirex.common.networkScope
import com.syrirex.common.toast
import com.syrirex.repo.UserRepo
import com.lorretec.api.api.RespSmsLogin
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

class PhoneLoginViewModel(
    private val appContext: Context,
    private val userRepo: UserRepo
) : UIViewModel() {

    private val _phoneError = MutableLiveData<String>()
    private val _passError = MutableLiveData<String>()
    private val _loginSuccess = AutoClearLiveData<Boolean>()
    val phoneError: LiveData<String> = _phoneError.asLiveData()
    val passError: LiveData<String> = _passError.asLiveData()
    val loginSuccess: LiveData<Boolean> = _loginSuccess.asLiveData()

    /**
     * 快速登录返回 6044 时解析出的登录数据
     */
    private val _organizationConflict = MutableLiveData<RespSmsLogin>()
    val organizationConflict: LiveData<RespSmsLogin> = _organizationConflict.asLiveData()

    /**
     * 普通登录
     */
    fun normalLogin(phone: String, pass: String, organizationInvitationCode: String?, force: Boolean?, isFast: Boolean): Job =
        launchTask {
            // Because of short-circuiting, an invalid phone returns before the password is
            // checked, so passError keeps its previous value in that case.
            if (!isValidPhone(phone) || !isValidPass(pass)) return@launchTask
            // As in the SMS-code login, only an invitation code can meet another organisation.
            if (isFast && !organizationInvitationCode.isNullOrEmpty()) {
                networkScope.apply {
                    withContext(coroutineContext) {
                        val resp = userRepo.normalFastLogin(phone, pass, organizationInvitationCode).execute()
                        // A "6044" code goes to organizationConflict with the parsed result instead
                        // of loginSuccess. The observer decides what follows.
                        if (resp.body()?.code == "6044") {
                            withContext(Dispatchers.Main) {
                                _organizationConflict.value = formJson(resp.body()?.result!!, RespSmsLogin::class.java)
                            }
                        } else {
                            val body = resp.body()
                            // A null body ends the task with no toast and no success signal.
                            if (body != null) {
                                if (body.isApiSuccessful()) {
                                    withContext(Dispatchers.Main) {
                                        // After the fast call succeeds, the session is still
                                        // established by a normal login, here with no invitation
                                        // code and force set to false.
                                        userRepo.normalLogin(phone, pass, null, false)
                                        _loginSuccess.postValue(true)
                                    }
                                } else {
                                    withContext(Dispatchers.Main) {
                                        appContext.toast(body.apiErrorMessage())
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                // Taken when isFast is false or the code is null or empty; loginSuccess is posted
                // only if this call returns without throwing.
                userRepo.normalLogin(phone, pass, organizationInvitationCode, force)
                _loginSuccess.postValue(true)
            }
        }

    private fun isValidPhone(phone: String): Boolean {
        val result = Patterns.PHONE.matcher(phone).matches()
        // An empty string clears an earlier error message for the field.
        _phoneError.value = if (result) "" else appContext.getString(R.string.error_invalid_phone)
        return result
    }

    private fun isValidPass(pass: String): Boolean {
        // Only length is checked: "abcdefg" (7 characters) fails, "abcdefgh" (8) passes.
        val result = pass.length >= 8
        _passError.value = if (result) "" else appContext.getString(R.string.error_invalid_password)
        return result
    }

    fun wechatLogin() = launchTask {
        userRepo.wechatLogin()
    }

}
