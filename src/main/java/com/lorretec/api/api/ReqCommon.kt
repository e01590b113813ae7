/*
 * An open base that gives subclasses api_key and api_version fields, the version defaulting to
 * "5".
 */
package com.lorretec.api.api

import com.google.gson.annotations.SerializedName

open class ReqCommon(
    @SerializedName("api_key") val apiKey: String = "YOUR_API_KEY",
    @SerializedName("api_version") val apiVersion: String = "5"
)
