/*
 * Article record holding title, subtitle, description, link URL and image URL.
 */
package com.lorretec.api.model

data class RespArticle(
    val id: Int,
    val title: String,
    val subtitle: String,
    val link_url: String,
    val img_url: String,
    val description: String,
)
