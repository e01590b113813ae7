/*
 * Holds the settings home state: the logged-in user (read once at construction), a pending avatar
 * and name edit, the result of saving user info, and the cache size. Repo calls other than
 * getLoginUser run through launchTask. Each posts its result to a private MutableLiveData that is
 * exposed read-only.
 */
package com.syrirex.ui.mobile.fragments.settings.home

import android.net.Uri
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.syrirex.authenticator.LoginUser
import com.syrirex.common.UIViewModel
import com.syrirex.common.asLiveData
import com.syrirex.di.avatarUrl
import com.syrirex.repo.SettingsRepo
import com.syrirex.repo.UserRepo
import com.lorretec.api.api.ReqUpdateUserInfo
import kotlinx.coroutines.Job

class SettingsHomeViewModel(
    private val settingsRepo: SettingsRepo,
    private val userRepo: UserRepo
) : UIViewModel() {

    private val _loginUser: MutableLiveData<LoginUser> = MutableLiveData()

    private val _cacheSize: MutableLiveData<Long> = MutableLiveData()

    private val _updateUserResult: MutableLiveData<Boolean> = MutableLiveData()

    private val _editedAvatar: MutableLiveData<String> = MutableLiveData()
    val editedAvatar: LiveData<String> = _editedAvatar.asLiveData()

    val updateUserResult = _updateUserResult.asLiveData()

    val cacheSize = _cacheSize.asLiveData()

    val userInfo = _loginUser.asLiveData()

    /**
     * The raw key returned by the upload is kept here, while editedAvatar carries the URL built
     * from it for display.
     */
    var newAvatarKey: String? = null

    var editedUserName: String? = null

    val isAvatarEdited = MutableLiveData<Boolean>()
    val isNameEdited = MutableLiveData<Boolean>()


    init {
        _loginUser.value = userRepo.getLoginUser()
    }

    fun uploadAvatar(uri: Uri): Job = launchTask {
        val avatarKey = userRepo.uploadAvatar(uri)
        newAvatarKey = avatarKey
        _editedAvatar.value = avatarUrl(avatarKey)
    }

    fun editUserName(name: String) {
        // Nothing happens before a user is loaded. Retyping the original name clears isNameEdited
        // but leaves editedUserName at the last different value.
        userInfo.value?.let {
            this.isNameEdited.value = name != it.name
            if (name != it.name) {
                editedUserName = name
            }
        }
    }

    fun updateUserInfo(req: ReqUpdateUserInfo): Job = launchTask {
        _updateUserResult.value = userRepo.updateUserInfo(req)
    }

    fun calcCacheSize(): Job = launchTask {
        _cacheSize.value = settingsRepo.calcCache()
    }

    fun clearCache(): Job = launchTask {
        settingsRepo.clearCache()
        // Recalculates so that cacheSize reflects the cleared cache.
        calcCacheSize()
    }

}
