package com.lorretec.api.api

import com.google.gson.annotations.SerializedName

data class RespUploadToken(
    @SerializedName("result")
    val result: Result?
) : RespAEye() {
    data class Result(
        @SerializedName("key")
        val key: String?,
        @SerializedName("token")
        val token: String?
    )
}
