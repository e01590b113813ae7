/*
 * Runs profile and report work against ProfileRepo through launchTask and exposes the results as
 * read-only LiveData.
 */
package com.syrirex.ui.pad.fragments.file

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.syrirex.common.UIViewModel
import com.syrirex.common.asLiveData
import com.syrirex.repo.ProfileRepo
import com.syrirex.repo.data.entities.Profile

import timber.log.Timber

class ProfileCardViewPadModel(private val profileRepo: ProfileRepo) : UIViewModel() {

    private val _recordId = MutableLiveData<Long>()
    val recordId: LiveData<Long> = _recordId.asLiveData()

    private val _profiles = MutableLiveData<List<Profile>>()
    val profiles: LiveData<List<Profile>> = _profiles.asLiveData()


    /**
     * Refreshes the repository and discards the result. Failures are logged rather than rethrown.
     */
    fun loadProfiles() = launchTask {
        try {
            profileRepo.refreshProfiles()
        } catch (e: Exception) {
            e.printStackTrace()
            Timber.e(e)
        }
    }

    /**
     * The JVM name avoids a clash with the getter generated for the profiles property.
     */
    @JvmName("getProfiles_2")
    fun getProfiles() = launchTask {
        _profiles.value = profileRepo.refreshProfiles()
    }

    fun generateReport(profileId: Long, leftEyeVision: Float, rightEyeVision: Float) = launchTask {
        // A value of -1 means no profile is selected, and check then throws IllegalStateException
        // before anything is stored. recordId receives the profile id only after the report is
        // persisted.
        check(profileId != -1L) { "Please select profile first" }
        profileRepo.generateAndPersistReport(profileId, leftEyeVision, rightEyeVision)
        _recordId.value = profileId
    }

}
