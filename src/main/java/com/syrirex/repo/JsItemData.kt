package com.syrirex.repo

import com.google.gson.annotations.SerializedName

/** An article the web report asks to open. */
data class JsItemData(
    @SerializedName("link_url")
    val link_url: String
)
