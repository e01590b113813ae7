/*
 * Holds one eye report as Gson parses it from JSON. Each property is bound to a snake_case key
 * through SerializedName, and most sections are nullable so that a reply may leave them out. It is
 * a plain data holder with no logic of its own.
 */
package com.lorretec.api.model

import com.google.gson.annotations.SerializedName

/**
 * The key "version" fills vision while the key "vision" fills v1Vision, so these two Kotlin names
 * do not match their keys. proposals carries no annotation, so Gson reads it from the key
 * "proposals".
 */
data class RespAEyeReport(
    @SerializedName("api_version")
    val apiVersion: String?,
    @SerializedName("report_age")
    val age: Int,
    @SerializedName("report_id")
    val id: Long,
    @SerializedName("record_id")
    val recordId: Long,

    @SerializedName("recommend")
    val recommend: RespAEyeRecommendProduct?,
    @SerializedName("eye_score_dashboard")
    val dashboard: RespAEyeDashboard?,
    @SerializedName("version")
    val vision: RespAEyeVision?,
    @SerializedName("vision")
    val v1Vision: RespAEyeVision,
    @SerializedName("report_model")
    val v1Prediction: RespV1PredictionCard?,
    @SerializedName("tip_picture") val tipImage: String?,
    @SerializedName("eye_factors")
    val factors: List<RespAEyeFactor>?,
    @SerializedName("prediction")
    val prediction: RespAEyePredictionResult?,
    @SerializedName("child_vision_image")
    val predictionImages: RespAEyePredictionImage?,
    @SerializedName("summary")
    val summary: RespAEyeProfileSummary?,
    @SerializedName("eye_value_ranking")
    val ranking: RespAEyeReportRanking?,
    @SerializedName("today_rewards")
    val rewards: RespAEyeRewards?,
    @SerializedName("task_summary")
    val dailyTaskSummary: RespAEyeDailyTaskSummary?,
    @SerializedName("month_vision_test_summary")
    val vtTaskSummary: RespAEyeVTTaskSummary?,

    val proposals: RespAEyeReportProposals?
)
