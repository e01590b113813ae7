/*
 * Login payload with all-nullable fields and no response base class; RespV2Login nests it under
 * "result".
 */
package com.lorretec.api.api

import com.google.gson.annotations.SerializedName

data class RespSmsLogin(
    @SerializedName("authentication_token")
    val authToken: String?,
    @SerializedName("user_id")
    val userId: Long?,
    @SerializedName("old_organization_name")
    val oldOrganizationName: String?,
    @SerializedName("new_organization_name")
    val newOrganizationName: String?
)
