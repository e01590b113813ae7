/*
 * Body for acquireReward; Gson serializes taskTypeId as project_id and profileId as patient_id.
 */
package com.lorretec.api.api

import com.google.gson.annotations.SerializedName

data class ReqAcquireReward(
        @SerializedName("auth_token") val authToken: String,
        @SerializedName("project_id") val taskTypeId: Long,
        @SerializedName("patient_id") val profileId: Long
)
