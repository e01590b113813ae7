/*
 * Gson model carrying a single integer read from age_health_year.
 */
package com.lorretec.api.model

import com.google.gson.annotations.SerializedName

data class RespAEyeProfileSummary(
    /**
     * 健康眼龄
     */
    @SerializedName("age_health_year")
    val youngerAge: Int,
)
