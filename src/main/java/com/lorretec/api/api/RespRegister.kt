/*
 * Registration fields are read from the same top-level JSON object as RespOldApi's status fields.
 */
package com.lorretec.api.api

import com.google.gson.annotations.SerializedName

data class RespRegister(
  @SerializedName("user_id")
  val userId: Long,
  @SerializedName("authentication_token")
  val token: String,
  @SerializedName("referral_code")
  val refCode: String,
  @SerializedName("referral_used")
  val refUsed: Boolean
) : RespOldApi()
