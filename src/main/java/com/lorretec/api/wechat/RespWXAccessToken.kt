/*
 * Gson model of the OAuth access-token response, with each snake_case key mapped by
 * SerializedName. Keys absent from the JSON keep their defaults of 0 or empty string. The RespBase
 * overrides report success, code 0 and an empty message whatever the body holds.
 */
package com.lorretec.api.wechat

import com.google.gson.annotations.SerializedName
import com.lorretec.api.api.RespBase

/**
 * Access Token 响应
 * {"access_token":"ACCESS_TOKEN",
 * "expires_in":7200,
 * "refresh_token":"REFRESH_TOKEN",
 * "openid":"OPENID",
 * "scope":"SCOPE",
 * "unionid":"UNIONID"}
 */
class RespWXAccessToken : RespBase {
    @SerializedName("expires_in")
    var expiresIn: Long = 0

    @SerializedName("access_token")
    var accessToken = ""

    @SerializedName("refresh_token")
    var refreshToken = ""

    @SerializedName("openid")
    var openId = ""

    @SerializedName("scope")
    var scope = ""

    @SerializedName("unionid")
    var unionid: String = ""

    override fun apiErrorMessage(): String = ""

    override fun errorCode(): Int = 0

    override fun isApiSuccessful(): Boolean = true
}
