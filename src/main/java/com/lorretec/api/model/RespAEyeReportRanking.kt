/*
 * Holds a report's country, city and same-age rankings as floats, each bound by Gson to its own
 * JSON key.
 */
package com.lorretec.api.model

import com.google.gson.annotations.SerializedName

data class RespAEyeReportRanking(
    @SerializedName("whole_country_ranking")
    val countryRanking: Float,
    @SerializedName("whole_city_ranking")
    val cityRanking: Float,
    @SerializedName("same_age_ranking")
    val peerRanking: Float
)
