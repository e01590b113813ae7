/*
 * Gson parses this recommendation entry; id may be null, and hyperlink_url fills link.
 */
package com.lorretec.api.model

import com.google.gson.annotations.SerializedName

data class RespMineInfoRecommend(
    @SerializedName("id") val id: String?,
    @SerializedName("price") val price: Float,
    @SerializedName("hyperlink_url") val link: String,
    @SerializedName("image_url") val imageURL: String,
)
