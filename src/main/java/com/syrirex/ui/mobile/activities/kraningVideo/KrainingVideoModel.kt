/*
 * Asks the user repository to mark a training as completed and publishes whether that API call
 * succeeded as a Boolean on read-only LiveData.
 */
package com.syrirex.ui.mobile.activities.kraningVideo

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.syrirex.common.UIViewModel
import com.syrirex.common.asLiveData
import com.syrirex.repo.UserRepo

import timber.log.Timber

class KrainingVideoModel(
        private val userRepo: UserRepo
) : UIViewModel() {

    private val _markTraining = MutableLiveData<Boolean>()
    val markTraining: LiveData<Boolean> = _markTraining.asLiveData()

    fun markTrainingCompleted(id: Long) = launchTask {
        Timber.d("当前ID$id")

        // Stays unset until the call returns, so observers get nothing before then.
        _markTraining.value = userRepo.markTrainingCompleted(id).isApiSuccessful()

    }
}
