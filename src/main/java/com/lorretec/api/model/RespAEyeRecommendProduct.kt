/*
 * Gson model for a recommended product's image URL and link, both nullable strings.
 */
package com.lorretec.api.model

import com.google.gson.annotations.SerializedName

data class RespAEyeRecommendProduct(
    /**
     * 商品图片
     */
    @SerializedName("image_url")
    val imageUrl: String?,
    /**
     * 商品链接
     */
    @SerializedName("hyperlink_url")
    val link: String?,
)
