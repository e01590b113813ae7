/*
 * Runs SettingsRepo.logout inside launchTask and publishes its Boolean result through
 * logoutSuccess, which AboutFragment observes to move to the login screen.
 */
package com.syrirex.ui.mobile.fragments.settings.about

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.syrirex.common.UIViewModel
import com.syrirex.common.asLiveData
import com.syrirex.repo.SettingsRepo
import kotlinx.coroutines.Job

class AboutViewModel(
    private val settingsRepo: SettingsRepo
) : UIViewModel() {
    private val _logoutSuccess: MutableLiveData<Boolean> = MutableLiveData()
    val logoutSuccess: LiveData<Boolean> = _logoutSuccess.asLiveData()
    fun logout(): Job = launchTask {
        _logoutSuccess.value = settingsRepo.logout()
    }
}
