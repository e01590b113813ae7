package com.lorretec.api.api

import com.google.gson.annotations.SerializedName

/**
 * 重置密码数据
 */
data class ReqResetPassword(
        @SerializedName("cellphone")
        val cellphone: String,
        @SerializedName("password")
        val password: String,
        @SerializedName("auth_code")
        val verifyCode: String,
        @SerializedName("api_key")
        val apiKey: String = "YOUR_API_KEY"

)
