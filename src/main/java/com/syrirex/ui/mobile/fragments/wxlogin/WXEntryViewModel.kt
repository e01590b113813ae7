/*
 * Runs the WeChat login and bind calls on UserRepo through launchTask and exposes only the login
 * result, as read-only LiveData. The bind call publishes no value, so callers can only track it
 * through the Job it returns.
 */
package com.syrirex.ui.mobile.fragments.wxlogin

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.syrirex.common.UIViewModel
import com.syrirex.common.asLiveData
import com.syrirex.repo.UserRepo

import kotlinx.coroutines.Job

class WXEntryViewModel (private val userRepo: UserRepo) : UIViewModel() {

    private val _thirdLoginResult = MutableLiveData<UserRepo.ThirdLoginResult>()
    val thirdLoginResult: LiveData<UserRepo.ThirdLoginResult> = _thirdLoginResult.asLiveData()

    fun thirdLogin(code: String): Job = launchTask {
        _thirdLoginResult.value = userRepo.wechatLogin(code)
    }

    fun bindWeChat(code: String): Job = launchTask {
        userRepo.bindWeChat(code)
    }
}
