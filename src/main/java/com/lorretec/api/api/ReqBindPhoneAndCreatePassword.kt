/*
 * Carries the same four fields and JSON keys as ReqBindPhone, so both serialize to an identical
 * body shape.
 */
package com.lorretec.api.api

import com.google.gson.annotations.SerializedName

data class ReqBindPhoneAndCreatePassword(
    @SerializedName("auth_token") val authToken: String,
    @SerializedName("cellphone") val phone: String,
    @SerializedName("auth_code") val authCode: String,
    @SerializedName("api_key") val apiKey: String = "YOUR_API_KEY"
)
