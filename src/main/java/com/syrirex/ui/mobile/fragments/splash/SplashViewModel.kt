package com.syrirex.ui.mobile.fragments.splash

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.syrirex.common.UIViewModel
import com.syrirex.common.asLiveData
import com.syrirex.repo.UserRepo
import kotlinx.coroutines.Job

class SplashViewModel(private val userRepo: UserRepo) : UIViewModel() {

    /**
     * Unset until tokenLogin completes, then whether the stored id and token were accepted.
     */
    private val _tokenSuccess = MutableLiveData<Boolean>()
    val tokenSuccess: LiveData<Boolean> = _tokenSuccess.asLiveData()

    /**
     * The returned Job lets a caller cancel the check.
     */
    fun tokenLogin(id: Long, authToken: String): Job = launchTask {
        // A token the server no longer accepts, or no answer, means logging in again.
        _tokenSuccess.value = runCatching { userRepo.loginUserByToken(id, authToken) }.getOrDefault(false)
    }

}
