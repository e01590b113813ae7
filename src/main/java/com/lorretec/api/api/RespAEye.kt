/*
 * Base response envelope that Gson fills from the message, code and success keys and reports back
 * through the RespBase methods.
 */
package com.lorretec.api.api

import com.google.gson.annotations.SerializedName

open class RespAEye(
    @SerializedName("message")
    var message: String? = null,
    @SerializedName("code")
    var code: Int = 0,
    @SerializedName("success")
    var success: Boolean = true
) : RespBase {
    override fun isApiSuccessful(): Boolean {
        return success
    }

    override fun apiErrorMessage(): String {
        // A missing message comes back as an empty string, so callers never get null.
        return message ?: ""
    }

    override fun errorCode(): Int {
        return code
    }
}
