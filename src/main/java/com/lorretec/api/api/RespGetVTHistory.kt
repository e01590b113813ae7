/*
 * Gson model whose "result" holds an Int total and a list of History entries, each with a time and
 * two Float eye values.
 */
package com.lorretec.api.api

import com.google.gson.annotations.SerializedName

data class RespGetVTHistory(
    @SerializedName("result")
    val result: Result
): RespAEye() {
    data class Result(
        @SerializedName("total")
        val total: Int,
        @SerializedName("history")
        val histories: List<History>
    )

    /**
     * The "check_time" key is read into vtDate as a Long.
     */
    data class History (
        @SerializedName("check_time")
        val vtDate: Long,
        @SerializedName("left_eye")
        val leftEyeVision: Float,
        @SerializedName("right_eye")
        val rightEyeVision: Float
    )
}
