/*
 * Holds the remaining reward amount and the amount acquired this month, both parsed by Gson as
 * floats.
 */
package com.lorretec.api.model

import com.google.gson.annotations.SerializedName

data class RespAEyeRewards(
    @SerializedName("remained")
    val remained: Float,
    @SerializedName("month_reward")
    val monthAcquired: Float
)
