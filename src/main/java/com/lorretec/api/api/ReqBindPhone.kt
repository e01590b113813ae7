/*
 * Holds an auth token, cellphone and auth code for Gson to write under the snake_case keys shown,
 * with api_key defaulted.
 */
package com.lorretec.api.api

import com.google.gson.annotations.SerializedName

data class ReqBindPhone(
    @SerializedName("auth_token") val authToken: String,
    @SerializedName("cellphone") val phone: String,
    @SerializedName("auth_code") val authCode: String,
    @SerializedName("api_key") val apiKey: String = "YOUR_API_KEY"
)
