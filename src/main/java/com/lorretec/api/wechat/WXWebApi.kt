/*
 * Retrofit calls for WeChat web login: exchange an authorization code for a token and openid, then
 * pass both to fetch the user's profile.
 */
package com.lorretec.api.wechat

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

const val WX_RESP_TYPE_AUTH = 1
const val WX_RESP_TYPE_MSG = 2
const val WX_RESP_TYPE_PAY = 5

interface WXWebApi {

    /**
     * Kotlin callers may omit secret and grant_type to send their defaults.
     */
    @GET("/sns/oauth2/access_token")
    fun acquireAccessToken(
        @Query("code") code: String,
        @Query("appid") appid: String,//应用ID
        @Query("secret") secret: String = "WX_APP_SECRET_PLACEHOLDER",//应用密钥
        @Query("grant_type") grantType: String = "authorization_code"//请填authorization_code
    ): Call<RespWXAccessToken>

    @GET("/sns/userinfo")
    fun acquireUserInfo(
        @Query("access_token") accessToken: String,
        @Query("openid") openid: String
    ): Call<RespWXUserInfo>
}
