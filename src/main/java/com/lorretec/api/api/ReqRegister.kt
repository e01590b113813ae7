package com.lorretec.api.api

import com.google.gson.annotations.SerializedName

/**
 * 注册数据
 */
data class ReqRegister(
        @SerializedName("cellphone")
        val cellphone: String,
        @SerializedName("password")
        val password: String,
        @SerializedName("auth_code")
        val code: String

) : ReqCommon()
