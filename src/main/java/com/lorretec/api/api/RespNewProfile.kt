/*
 * Gson model for a response whose "result" object carries only a numeric id.
 */
package com.lorretec.api.api

import com.google.gson.annotations.SerializedName

data class RespNewProfile(
  @SerializedName("result")
  val result: Result
) : RespAEye() {
  data class Result(
    @SerializedName("id")
    val id: Long
  )
}
