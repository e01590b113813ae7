/*
 * Envelope whose result, read from the key result, is a RespAEyeReport from the model package.
 */
package com.lorretec.api.api

import com.google.gson.annotations.SerializedName
import com.lorretec.api.model.RespAEyeReport

data class RespGenerateReport(
    @SerializedName("result")
    val result: RespAEyeReport
) : RespAEye()
