/*
 * Gson fills this vision record from JSON, mapping snake_case keys to camelCase properties through
 * SerializedName.
 */
package com.lorretec.api.model

import com.google.gson.annotations.SerializedName

/**
 * Only avatar, read from image_path, is nullable; vision values stay strings while degrees are
 * Int.
 */
data class RespAEyeVision(
    @SerializedName("eye_evaluation_time") val evaluationTime: Long,
    @SerializedName("image_path") val avatar: String?,
    @SerializedName("name") val name: String,
    @SerializedName("left_vision") val leftVision: String,
    @SerializedName("left_degree") val leftDegree: Int,
    @SerializedName("right_vision") val rightVision: String,
    @SerializedName("right_degree") val rightDegree: Int,
)
