/*
 * Chart response whose result nests a current reading, a first reading and a history list; every
 * eye value and id is a nullable string.
 */
package com.lorretec.api.api

import com.google.gson.annotations.SerializedName

data class RespChart(
    @SerializedName("result")
    val result: Result
) : RespAEye() {
    data class Result(
        @SerializedName("current")
        val current: Current,
        @SerializedName("first")
        val first: First,
        @SerializedName("history")
        val history: List<History>
    )

    /**
     * Current and First have the same fields and keys but stay separate types.
     */
    data class Current(
        @SerializedName("left_eye")
        val left_eye: String?,
        @SerializedName("right_eye")
        val right_eye: String?,
        @SerializedName("id")
        val id: String?
    )

    data class First(
        @SerializedName("left_eye")
        val left_eye: String?,
        @SerializedName("right_eye")
        val right_eye: String?,
        @SerializedName("id")
        val id: String?
    )

    /**
     * History entries read the keys left and right instead of left_eye and right_eye, and add a
     * check_time string.
     */
    data class History(
        @SerializedName("left")
        val left: String?,
        @SerializedName("right")
        val right: String?,
        @SerializedName("check_time")
        val check_time: String?,
        @SerializedName("id")
        val id: String?
    )
}
