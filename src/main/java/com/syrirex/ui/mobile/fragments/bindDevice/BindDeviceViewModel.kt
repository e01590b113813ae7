/*
 * Binds glasses to the user's account through UserRepo inside launchTask. It posts true to
 * bindSuccess only after bindGlass returns without throwing.
 */
package com.syrirex.ui.mobile.fragments.bindDevice

import androidx.lifecycle.LiveData
import com.syrirex.common.AutoClearLiveData
import com.syrirex.common.UIViewModel
import com.syrirex.common.asLiveData
import com.syrirex.repo.UserRepo
import kotlinx.coroutines.Job

class BindDeviceViewModel(private val userRepo: UserRepo) : UIViewModel() {

    private val _bindSuccess = AutoClearLiveData<Boolean>()
    val bindSuccess: LiveData<Boolean> = _bindSuccess.asLiveData()

    /**
     * Returns the launched Job so a caller can cancel or wait on the bind.
     */
    fun bindGlass(glassId: String): Job = launchTask {
        userRepo.bindGlass(glassId)
        _bindSuccess.value = true
    }
}
