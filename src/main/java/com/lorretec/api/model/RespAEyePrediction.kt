/*
 * Gson model of one eye's prediction: its chart, predicted and current values, and the predicted
 * age.
 */
package com.lorretec.api.model

import com.google.gson.annotations.SerializedName

/**
 * Only currentDiopter maps a camelCase JSON key.
 */
data class RespAEyePrediction(
    @SerializedName("graphic")
    val chart: RespAEyePredictChart,
    /**
     * 预测视力
     */
    @SerializedName("future_vision")
    val predictDiopter: Float,
    /**
     * 当前视力
     */
    @SerializedName("currentDiopter")
    val currentDiopter: Float,
    /**
     * 预测年龄
     */
    @SerializedName("age")
    val predictAge: Int,
)
