/*
 * Gives the fragment the repository's persisted profile LiveData, plus loadProfiles, which runs
 * refreshProfiles inside launchTask and returns its Job.
 */
package com.syrirex.ui.mobile.fragments.profiles

import androidx.lifecycle.LiveData

import com.syrirex.common.UIViewModel
import com.syrirex.repo.ProfileRepo
import com.syrirex.repo.data.entities.Profile

import kotlinx.coroutines.Job

class ProfileCardViewModel(private val profileRepo: ProfileRepo) : UIViewModel() {

    val profiles: LiveData<List<Profile>> = profileRepo.getPersistedProfilesData()

    fun loadProfiles(): Job = launchTask {
        profileRepo.refreshProfiles()
    }

}
