/*
 * Gson model of prediction chart series: upper, lower and middle float lists plus an integer age
 * list.
 */
package com.lorretec.api.model

import com.google.gson.annotations.SerializedName

/**
 * Gson fills each list from its own JSON array; lengths are not checked here.
 */
data class RespAEyePredictChart(
    /**
     * 最大预测值
     */
    @SerializedName("pred_up")
    val maxValues: List<Float>,
    /**
     * 最小预测值
     */
    @SerializedName("pred_down")
    val minValues: List<Float>,
    /**
     * 中间预测值
     */
    @SerializedName("pred_middle")
    val values: List<Float>,
    /**
     * 年龄
     */
    @SerializedName("age")
    val ages: List<Int>,
)
