/*
 * Vision-record response that adds a Gson-mapped Long result to RespAEye.
 */
package com.lorretec.api.api

import com.google.gson.annotations.SerializedName

data class RecordAeye(
        @SerializedName("result") val result: Long
) : RespAEye()
