/*
 * Gson base model for responses that report their status in nullable message, result, code and
 * error_code fields.
 */
package com.lorretec.api.api

import com.google.gson.annotations.SerializedName

open class RespOldApi : RespBase {
  @SerializedName("message")
  var message: String? = null

  @SerializedName("result")
  var result: String? = null

  @SerializedName("code")
  var code: String? = null

  @SerializedName("error_code")
  var errorCode: Int? = null

  override fun isApiSuccessful(): Boolean {
    // Either test passes alone; e.g. result "fail" with code "0000" still counts as success.
    return (result != null && result == "success") || code == "0000"
  }

  override fun apiErrorMessage(): String {
    return message ?: ""
  }

  /**
   * An absent error_code yields 0.
   */
  override fun errorCode(): Int {
    return errorCode ?: 0
  }
}
