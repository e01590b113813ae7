package com.lorretec.api.api

import com.google.gson.annotations.SerializedName

/**
 * 验证码登录数据
 */
data class ReqResetCodeLogin(
    @SerializedName("cellphone")
    val cellphone: String,
    @SerializedName("auth_code")
    val verifyCode: String,
    @SerializedName("organization_invitation_code")
    val organizationInvitationCode: String?,
    @SerializedName("force")
    val force: Boolean?,
    @SerializedName("api_key")
    val apiKey: String = "YOUR_API_KEY"
)
