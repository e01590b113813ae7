/*
 * Holds the result of a pad app update check. checkUpdateApp runs a task that sends the current
 * version name to userRepo.updatePadApp and stores the reply in updateValue, where observers read
 * it.
 */
package com.syrirex.ui.pad.update

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import anet.channel.util.Utils

import com.syrirex.common.UIViewModel
import com.syrirex.common.asLiveData
import com.syrirex.repo.UserRepo
import com.lorretec.api.api.RespUpdateAeye
import com.dormetra.update.config.CommitUtils

import kotlinx.coroutines.Job

class UpdateViewModel(private val userRepo: UserRepo) : UIViewModel() {

    private val _updateValue = MutableLiveData<RespUpdateAeye.Result>()
    /**
     * Read-only to outside code; only this class writes, through _updateValue.
     */
    val updateValue: LiveData<RespUpdateAeye.Result> = _updateValue.asLiveData()

    /**
     * PAD 检查更新
     */
    fun checkUpdateApp(): Job = launchTask { _updateValue.value = userRepo.updatePadApp(
        CommitUtils.getVersionName(Utils.getAppContext())!!)
    }

}
