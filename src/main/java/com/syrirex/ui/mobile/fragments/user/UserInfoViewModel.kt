/*
 * Holds the user tab's state as LiveData. Profiles and suggestion items come straight from the
 * repositories' persisted data, while the login user and cache size are filled by tasks started
 * through launchTask. Cache work runs on Dispatchers.IO, and a clear is followed by a new size
 * calculation.
 */
package com.syrirex.ui.mobile.fragments.user

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.syrirex.authenticator.LoginUser
import com.syrirex.common.UIViewModel
import com.syrirex.common.asLiveData
import com.syrirex.common.trySet
import com.syrirex.repo.ProfileRepo
import com.syrirex.repo.SettingsRepo
import com.syrirex.repo.UserRepo
import com.syrirex.repo.data.entities.Profile
import com.syrirex.repo.data.entities.SuggestionItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

class UserInfoViewModel(
    private val userRepo: UserRepo,
    private val profileRepo: ProfileRepo,
    private val settingsRepo: SettingsRepo
) : UIViewModel() {

    val profiles: LiveData<List<Profile>> = profileRepo.getPersistedProfilesData()

    private val _loginUser = MutableLiveData<LoginUser>()
    /**
     * Read once at construction, so later updates to userInfo do not change it.
     */
    val userId: String = userRepo.getLoginUser().phone
    val userInfo: LiveData<LoginUser> = _loginUser.asLiveData()

    /**
     * Built as MutableLiveData so trySet can write it; it holds no value until calcCacheSize has
     * run.
     */
    val cacheSize: LiveData<Long> = MutableLiveData<Long>()

    val suggestionItems: LiveData<List<SuggestionItem>> = userRepo.getPersistedSuggestionItemsData()

    fun refreshUserTabDataFromNetwork(): Job = launchTask {
        _loginUser.value = userRepo.getLoginUser()
    }

    fun calcCacheSize(): Job = launchTask {
        cacheSize.trySet(withContext(Dispatchers.IO) {
            settingsRepo.calcCache()
        })
    }

    fun clearCache(): Job = launchTask {
        withContext(Dispatchers.IO) {
            settingsRepo.clearCache()
        }
        calcCacheSize()
    }

}
