/*
 * Pairs a month with an Int state marked with the VTTaskState annotation, both read from JSON by
 * Gson.
 */
package com.lorretec.api.model

import com.google.gson.annotations.SerializedName

data class RespAEyeVTFinishedState(
    @SerializedName("month")
    val month: Int,
    @SerializedName("state")
    @VTTaskState
    val state: Int
)
