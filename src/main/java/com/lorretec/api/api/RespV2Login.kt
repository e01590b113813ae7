package com.lorretec.api.api

import com.google.gson.annotations.SerializedName

/**
 * The login payload arrives under the "result" key but is exposed here as report.
 */
data class RespV2Login(@SerializedName("result") val report: RespSmsLogin) : RespAEye()
