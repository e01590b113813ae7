/*
 * Gson model reading the JSON "result" key into the report property.
 */
package com.lorretec.api.api

import com.google.gson.annotations.SerializedName
import com.lorretec.api.model.RespAEyeReport

data class RespGetProfileReport(
    @SerializedName("result")
    val report: RespAEyeReport
): RespAEye()
