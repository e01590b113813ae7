/*
 * Gson model whose JSON "result" array becomes a list of RespProfile.
 */
package com.lorretec.api.api

import com.google.gson.annotations.SerializedName
import com.lorretec.api.model.RespProfile

data class RespGetProfiles(
    @SerializedName("result")
    val result: List<RespProfile>
): RespAEye()
