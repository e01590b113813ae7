/*
 * Gson model whose JSON "result" object is read into a single RespProfile.
 */
package com.lorretec.api.api

import com.google.gson.annotations.SerializedName
import com.lorretec.api.model.RespProfile

data class RespGetProfile(
    @SerializedName("result")
    val result: RespProfile
): RespAEye()
