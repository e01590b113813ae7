/*
 * Gson model holding each eye's current and predicted sphere values and vision values, the report
 * and future ages, and an optional image URL and level string for each eye.
 */
package com.lorretec.api.model

import com.google.gson.annotations.SerializedName

/**
 * The URL and level fields are nullable and may be absent; Gson sets fields reflectively, so a
 * missing numeric key leaves that Float or Int at zero instead of failing.
 */
data class RespAEyePredictionImage(
    /**
     * 左眼预测视力
     */
    @SerializedName("left_future_sphere")
    val lPredictDiopter: Float,
    /**
     * 右眼预测视力
     */
    @SerializedName("right_future_sphere")
    val rPredictDiopter: Float,
    /**
     * 左眼当前视力
     */
    @SerializedName("left_sphere")
    val lDiopter: Float,
    /**
     * 右眼当前视力
     */
    @SerializedName("right_sphere")
    val rDiopter: Float,
    /**
     * 当前年龄
     */
    @SerializedName("report_age")
    val age: Int,
    /**
     * 预测年龄
     */
    @SerializedName("future_age")
    val predictAge: Int,
    /**
     * 左眼视力图
     */
    @SerializedName("child_vision_image_l")
    val lImageUrl: String?,
    /**
     * 右眼视力图
     */
    @SerializedName("child_vision_image_r")
    val rImageUrl: String?,
    /**
     * 左眼级别
     */
    @SerializedName("child_level_l")
    val lLevel: String?,
    /**
     * 右眼级别
     */
    @SerializedName("child_level_r")
    val rLevel: String?,
    /**
     * 左眼视力
     */
    @SerializedName("left_vision")
    val lVision: Float,
    /**
     * 右眼视力
     */
    @SerializedName("right_vision")
    val rVision: Float,
)
