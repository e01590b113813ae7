/*
 * Holds one school record that Gson fills from JSON, mapping keys such as created_at onto the
 * Kotlin properties; only area and createdAt are nullable.
 */
package com.lorretec.api.model

import com.google.gson.annotations.SerializedName
import com.lorretec.api.api.RespAEye

data class RespSchool(
    @SerializedName("id")
    val id: Int,

    @SerializedName("province")
    val province: String,

    @SerializedName("city")
    val city: String,

    @SerializedName("area")
    val area: String?,

    @SerializedName("school")
    val school: String,

    @SerializedName("created_at")
    val createdAt: String?,

    @SerializedName("updated_at")
    val updatedAt: String
): RespAEye()
