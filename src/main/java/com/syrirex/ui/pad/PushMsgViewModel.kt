/*
 * Wraps a device event report in a task: the caller's fields become a ReqDevRep, which is sent
 * through the user repository with the API key.
 */
package com.syrirex.ui.pad

import com.syrirex.common.UIViewModel
import com.syrirex.repo.UserRepo
import com.lorretec.api.api.ReqDevRep
import kotlinx.coroutines.Job

class PushMsgViewModel(private val userRepo: UserRepo) : UIViewModel() {

    /**
     * 提交设备事件请求
     */
    fun devicePeplay(
        device_id: String,
        event: String,
        apiKey: String,
        id: String?,
        type: String?,
        glass: String?
    ): Job {
        // The returned Job lets the caller await or cancel the submission.
        return launchTask {
            val devRep = ReqDevRep(device_id, event, id, type, glass)
            userRepo.devicePeplay(devRep, apiKey)

        }
    }

}
