/*
 * Sends the auth token plus two WeChat identifiers, whose JSON names differ from the properties:
 * union id becomes public_key, open id becomes other_key.
 */
package com.lorretec.api.api

import com.google.gson.annotations.SerializedName

data class ReqBindWeChat(
    @SerializedName("auth_token") val authToken: String,
    @SerializedName("public_key") val weChatUnionId: String,
    @SerializedName("other_key") val weChatOpenId: String,
    @SerializedName("api_key") val apiKey: String = "YOUR_API_KEY"
)
