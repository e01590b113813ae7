/*
 * Fetches the profile list from ProfileRepo on the IO dispatcher and publishes it to profiles,
 * which ProfileFragment observes.
 */
package com.syrirex.ui.mobile.fragments.profile

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.syrirex.common.CoroutinesViewModel
import com.syrirex.common.tryPost
import com.syrirex.repo.ProfileRepo
import com.syrirex.repo.data.entities.Profile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ProfileViewModel(private val profileRepo: ProfileRepo) : CoroutinesViewModel() {

    /**
     * Exposed as read-only LiveData and written only through tryPost.
     */
    val profiles: LiveData<List<Profile>> = MutableLiveData()

    fun loadData() {
        // Each call starts a separate coroutine, so repeated calls run separate fetches.
        launch(Dispatchers.IO) {
            profiles.tryPost(profileRepo.getProfileList())
        }
    }
}
