/*
 * Holds the selected profile id in LiveData and exposes the repository's profile data for it; a
 * separate call starts a refresh job for a given id through launchTask.
 */
package com.syrirex.ui.mobile.fragments.report.report

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations

import com.syrirex.common.UIViewModel
import com.syrirex.repo.ProfileRepo
import com.syrirex.repo.data.entities.Profile

import kotlinx.coroutines.Job

class V0ProfileDetailsViewModel(private val profileRepo: ProfileRepo) : UIViewModel() {

    private val profileIdData = MutableLiveData<Long>()

    /**
     * switchMap drops the previous id's source, so observers only get the latest id's data, and
     * nothing is emitted before the first id is set.
     */
    internal val profile: LiveData<Profile> = Transformations.switchMap(profileIdData) { profileId ->
        profileRepo.getProfileData(profileId)
    }

    fun loadProfileReportById(profileId: Long) {
        profileIdData.value = profileId
    }

    fun refreshProfileReport(profileId: Long): Job = launchTask {
        profileRepo.refreshProfileReport(profileId = profileId)
    }

}
