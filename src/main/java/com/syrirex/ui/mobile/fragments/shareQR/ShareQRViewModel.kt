/*
 * Holds the logged-in user for the share screen, read from UserRepo once when the view model is
 * built and exposed as read-only LiveData.
 */
package com.syrirex.ui.mobile.fragments.shareQR

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.syrirex.authenticator.LoginUser
import com.syrirex.common.UIViewModel
import com.syrirex.common.asLiveData
import com.syrirex.repo.UserRepo

class ShareQRViewModel(
    private val userRepo: UserRepo
) : UIViewModel() {

    private val _loginUser = MutableLiveData<LoginUser>()
    val userInfo: LiveData<LoginUser> = _loginUser.asLiveData()

    init {
        _loginUser.value = userRepo.getLoginUser()
    }
}
