/*
 * Gson model wrapping the per-eye predictions read from the left and right keys.
 */
package com.lorretec.api.model

import com.google.gson.annotations.SerializedName

data class RespAEyePredictionResult(
    /**
     * 左眼预测信息
     */
    @SerializedName("left")
    val leftEye: RespAEyePrediction,
    /**
     * 右眼预测信息
     */
    @SerializedName("right")
    val rightEye: RespAEyePrediction,
)
