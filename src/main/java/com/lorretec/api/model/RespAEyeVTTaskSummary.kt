/*
 * Gson maps a task-summary JSON object onto this class, renaming snake_case keys through
 * SerializedName.
 */
package com.lorretec.api.model

import com.google.gson.annotations.SerializedName

/**
 * The Kotlin names differ from the JSON keys, e.g. finished_state fills states.
 */
data class RespAEyeVTTaskSummary(
    @SerializedName("finished_count") val finishCount: Int,
    @SerializedName("total_count") val totalCount: Int,
    @SerializedName("finished_state") val states: List<RespAEyeVTFinishedState>,
    @SerializedName("acquired_rewards") val acquiredRewards: Float,
)
