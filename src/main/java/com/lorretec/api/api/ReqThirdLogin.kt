package com.lorretec.api.api

import com.google.gson.annotations.SerializedName

/**
 * user_name=昵称
 * user_from=用户来源
 * public_key=用户第三方access token
 * other_key=用户第二id
 * avatar=头像
 */
data class ReqThirdLogin(
    @SerializedName("user_name")
    val userName: String,
    @SerializedName("user_from")
    val userFrom: String,
    @SerializedName("public_key")
    val publicKey: String,
    @SerializedName("avatar")
    val avatar: String?,
    @SerializedName("other_key")
    val otherKey: String) : ReqCommon()
