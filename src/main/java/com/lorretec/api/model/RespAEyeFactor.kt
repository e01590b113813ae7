/*
 * Gson model pairing a named factor with a float value.
 */
package com.lorretec.api.model

import com.google.gson.annotations.SerializedName

data class RespAEyeFactor(
    @SerializedName("name")
    val name: String,
    @SerializedName("value")
    val value: Float
)
