/*
 * Gson request body: an auth token, a version number, and a device type that defaults to android.
 */
package com.lorretec.api.api

import com.google.gson.annotations.SerializedName

data class ReqUpdateApp(
    @SerializedName("auth_token")
    val authToken: String,
    @SerializedName("device_type")
    val device_type: String = "android",
    @SerializedName("version_number")
    val version_number: String,
)
