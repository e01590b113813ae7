/*
 * Gson-mapped pair of a day of the month and how many tasks were finished that day.
 */
package com.lorretec.api.model

import com.google.gson.annotations.SerializedName

class RespAEyeDailyTaskFinishedState(@SerializedName("day") val monthDay: Int,
                                     @SerializedName("finish_count") val finishedCount: Int)
