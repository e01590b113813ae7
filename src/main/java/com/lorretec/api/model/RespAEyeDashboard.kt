/*
 * Gson-mapped eye evaluation result: a Float score, its time as a Long and an Int level.
 */
package com.lorretec.api.model

import com.google.gson.annotations.SerializedName

data class RespAEyeDashboard(@SerializedName("eye_evaluation_value") val value: Float,
                             @SerializedName("eye_evaluation_time") val date: Long,
                             @SerializedName("eye_evaluation_level") val level: Int)
