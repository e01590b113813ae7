package com.lorretec.api.api

import com.google.gson.annotations.SerializedName

/**
 * The login payload arrives under the "result" key.
 */
data class RespV2Login(@SerializedName("result") val result: RespSmsLogin) : RespAEye()
