/*
 * Gson model of the user-info response. Keys absent from the JSON leave avatar and location null,
 * sex 0 and nickname 未知. The RespBase overrides report success whatever the body holds.
 */
package com.lorretec.api.wechat

import com.google.gson.annotations.SerializedName
import com.lorretec.api.api.RespBase

/**
 * http https://api.weixin.qq.com/sns/userinfo access_token==ACCESS_TOKEN openid==OPENID
 *
 * HTTP/1.1 200 OK
 * {	"openid":" OPENID",
 * " nickname": NICKNAME,
 * "sex":"1",
 * "province":"PROVINCE"
 * "city":"CITY",
 * "country":"COUNTRY",
 * "headimgurl":"HEADIMGURL",
 * "privilege":[ "PRIVILEGE1" "PRIVILEGE2"     ],
 * "unionid": "UNIONID"
 * }
 */
class RespWXUserInfo : RespBase {
    /**
     * The avatar URL is read from the headimgurl key.
     */
    @SerializedName("headimgurl")
    var avatar: String? = null

    @SerializedName("city")
    var city: String? = null

    @SerializedName("country")
    var country: String? = null

    @SerializedName("province")
    var province: String? = null

    /**
     * Gson reads a quoted number into this Int, so the sample's "1" becomes 1.
     */
    @SerializedName("sex")
    var sex = 0

    @SerializedName("openid")
    var openid = ""

    @SerializedName("nickname")
    var nickname = "未知"

    @SerializedName("unionid")
    var unionid: String = ""

    override fun apiErrorMessage(): String = ""

    override fun errorCode(): Int = 0

    override fun isApiSuccessful(): Boolean = true
}
