/*
 * Exposes the repository's persisted profiles as LiveData and runs refreshProfiles in a task
 * started by launchTask.
 */
package com.syrirex.ui.mobile.fragments.report.gallery

import androidx.lifecycle.LiveData
import com.syrirex.common.UIViewModel
import com.syrirex.repo.ProfileRepo
import com.syrirex.repo.data.entities.Profile
import kotlinx.coroutines.Job

class ProfileGalleryViewModel(private val profileRepo: ProfileRepo) : UIViewModel() {
    val profiles: LiveData<List<Profile>> = profileRepo.getPersistedProfilesData()

    fun loadData(): Job = launchTask {
        profileRepo.refreshProfiles()
    }
}
