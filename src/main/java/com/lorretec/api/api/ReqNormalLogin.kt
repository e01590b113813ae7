/*
 * Login request body, serialized by Gson under the annotated keys.
 */
package com.lorretec.api.api

import com.google.gson.annotations.SerializedName

/**
 * language is sent as CN unless given; organizationInvitationCode and force have no default, so
 * callers must pass them, even as null.
 */
data class ReqNormalLogin(
    @SerializedName("cellphone") var cellphone: String,
    @SerializedName("password") var password: String,
    @SerializedName("organization_invitation_code") val organizationInvitationCode: String?,
    @SerializedName("force") val force: Boolean?,
    @SerializedName("channel") var channel: String,
    @SerializedName("language") val language: String = "CN",
) : ReqCommon()
