/*
 * Gson-mapped daily task summary: today's task total and finished count, a per-day finish history
 * and the acquired rewards.
 */
package com.lorretec.api.model

import com.google.gson.annotations.SerializedName

data class RespAEyeDailyTaskSummary(@SerializedName("total_task_count") val dailyTotalTaskCount: Int,
                                    @SerializedName("finish_task_count") val todayFinishCount: Int,
                                    @SerializedName("history_finish_count") val history: List<RespAEyeDailyTaskFinishedState>,
                                    @SerializedName("acquired_rewards") val acquiredRewards: Float)
