/*
 * Gson model whose nested "result" object carries a device name, api_key and device_id as strings.
 */
package com.lorretec.api.api

import com.google.gson.annotations.SerializedName

data class RespPadMun(@SerializedName("result") val result: RespResult) : RespAEye() {
  data class RespResult(
    @SerializedName("device_name") val device_name: String,
    @SerializedName("api_key") val api_key: String,
    @SerializedName("device_id") val device_id: String
  )
}
