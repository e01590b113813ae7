/*
 * Wraps one Float read from the all_reward JSON key as allRewards.
 */
package com.lorretec.api.model

import com.google.gson.annotations.SerializedName

data class RespMineInfoRewards(
    @SerializedName("all_reward") val allRewards: Float,
)
