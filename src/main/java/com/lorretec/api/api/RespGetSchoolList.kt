/*
 * Gson model whose JSON "result" array becomes a list of RespSchool.
 */
package com.lorretec.api.api

import com.google.gson.annotations.SerializedName
import com.lorretec.api.model.RespSchool

data class RespGetSchoolList(
    @SerializedName("result")
    val result: List<RespSchool>
): RespAEye()
