/*
 * Gson model reading a single RespUser from the JSON "result" key.
 */
package com.lorretec.api.api

import com.google.gson.annotations.SerializedName
import com.lorretec.api.model.RespUser

data class RespGetUserInfo(
    @SerializedName("result")
    val result: RespUser
): RespAEye()
