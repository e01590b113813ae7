/*
 * Gson model mapping "authentication_token" and "user_id" to authToken and userId.
 */
package com.lorretec.api.api

import com.google.gson.annotations.SerializedName

data class RespLogin(
    @SerializedName("authentication_token")
    val authToken: String,
    @SerializedName("user_id")
    val userId: Long
) : RespOldApi()
