/*
 * Gson model nesting a Result of two Float amounts under JSON "result".
 */
package com.lorretec.api.api

import com.google.gson.annotations.SerializedName

data class RespGetRewards (
    @SerializedName("result")
    val result: Result
): RespAEye() {
    /**
     * The "all_reward" key fills totalAcquiredRewards.
     */
    data class Result(
        @SerializedName("all_reward")
        val totalAcquiredRewards: Float,
        @SerializedName("balance")
        val balance: Float
    )
}
