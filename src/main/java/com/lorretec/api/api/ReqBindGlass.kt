/*
 * Body for bindGlass, sending the auth token and device_identification through Gson.
 */
package com.lorretec.api.api

import com.google.gson.annotations.SerializedName

data class ReqBindGlass(
        @SerializedName("auth_token") val authToken: String,
        @SerializedName("device_identification") val deviceId: String
)
