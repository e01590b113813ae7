/*
 * Gson model for a "result" object holding a patient name and a numeric sex code.
 */
package com.lorretec.api.api

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class RespPadUserData(@SerializedName("result") val result: RespResult) : RespAEye(),
  Serializable {
  /**
   * This must also be Serializable, or Java serialization of the outer response fails.
   */
  data class RespResult(
    @SerializedName("patient_name") val patient_name: String,
    @SerializedName("sex") val sex: Int
  ) : Serializable
}
