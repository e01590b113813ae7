/*
 * Request body for generating a vision report, with Gson annotations setting each JSON key.
 */
package com.lorretec.api.api

import com.google.gson.annotations.SerializedName

/**
 * Property names differ from their keys: profileId is sent as patient_id, and source is 1 unless
 * the caller passes another value.
 */
data class ReqGenerateReport(
        @SerializedName("auth_token")
        val authToken: String,
        @SerializedName("patient_id")
        val profileId: Long,
        @SerializedName("left_eye")
        val leftVision: Float,
        @SerializedName("right_eye")
        val rightVision: Float,
        @SerializedName("record_source")
        val source: Int = 1
)
