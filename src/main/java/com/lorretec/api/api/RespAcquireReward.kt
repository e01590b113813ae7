/*
 * Adds a result string to the inherited message, code and success envelope.
 */
package com.lorretec.api.api

import com.google.gson.annotations.SerializedName

data class RespAcquireReward(
    @SerializedName("result")
    val result: String
) : RespAEye()
