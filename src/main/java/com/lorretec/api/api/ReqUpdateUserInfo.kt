/*
 * Request body that Gson turns into snake_case JSON keys; roleName goes out as a number and the
 * invitation code defaults to null.
 */
package com.lorretec.api.api

import com.google.gson.annotations.SerializedName

data class ReqUpdateUserInfo(
    @SerializedName("auth_token")
    val authToken: String,

    @SerializedName("username")
    val username: String,
    @SerializedName("role_name")
    val roleName: Int,
    @SerializedName("avatar")
    val avatar: String,
    @SerializedName("organization_invitation_code")
    val organizationInvitationCode: String? = null
)
