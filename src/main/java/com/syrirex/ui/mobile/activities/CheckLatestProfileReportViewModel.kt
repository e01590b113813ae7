/*
 * Backs the latest-report screen with two LiveData values: the report API version of a refreshed
 * profile, and the login user read from the user repository.
 */
package com.syrirex.ui.mobile.activities

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.syrirex.authenticator.LoginUser
import com.syrirex.common.UIViewModel
import com.syrirex.common.asLiveData
import com.syrirex.repo.ProfileRepo
import com.syrirex.repo.UserRepo

class CheckLatestProfileReportViewModel(
    private val profileRepo: ProfileRepo,
    private val userRepo: UserRepo
) : UIViewModel() {

    private val _reportVersion = MutableLiveData<String>()
    val reportVersion: LiveData<String> = _reportVersion.asLiveData()

    private val _loginUser = MutableLiveData<LoginUser>()
    val userInfo: LiveData<LoginUser> = _loginUser.asLiveData()

    /**
     * Refreshes the report before reading the profile, so the stored profile is read after the
     * refresh. A missing profile or report publishes "", which the activity treats like version
     * "1".
     */
    fun loadProfile(profileId: Long) = launchTask {
        profileRepo.refreshProfileReport(profileId)
        val profile = profileRepo.getProfileById(profileId)
        _reportVersion.value = profile?.report?.apiVersion ?: ""
    }

    fun checkAeyeBound() {
        _loginUser.value = userRepo.getLoginUser()
    }
}
