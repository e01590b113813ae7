/*
 * Exposes a profile's paged vision test history as LiveData for the history screen.
 */
package com.syrirex.ui.mobile.fragments.vtHistory

import androidx.lifecycle.MediatorLiveData
import androidx.paging.PagedList
import com.syrirex.common.UIViewModel
import com.syrirex.repo.ProfileRepo
import com.syrirex.repo.data.entities.VTHistory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

class VTHistoryViewModel(internal val profileRepo: ProfileRepo) : UIViewModel() {
    val history = MediatorLiveData<PagedList<VTHistory>>()

    fun loadHistory(profileId: Long): Job = launchTask {
        // The repository call runs on the IO dispatcher; its LiveData then becomes a source of
        // history, and each page list it emits is posted on unchanged.
        history.addSource(withContext(Dispatchers.IO) {
            profileRepo.getVTHistoryForProfile(profileId)
        }) {
            history.postValue(it)
        }
    }
}
