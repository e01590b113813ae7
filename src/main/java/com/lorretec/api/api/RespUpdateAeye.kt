/*
 * Gson response model whose result object describes an app version; it extends RespAEye.
 */
package com.lorretec.api.api

import com.google.gson.annotations.SerializedName

data class RespUpdateAeye(
    @SerializedName("result")
    val result: Result,
) : RespAEye() {
    /**
     * force_upgrade and change_data are Int values, not booleans. id, download_link, change_log
     * and both timestamps are nullable.
     */
    data class Result(
        @SerializedName("id")
        val id: Int?,
        @SerializedName("version_number")
        val version_number: String,
        @SerializedName("force_upgrade")
        val force_upgrade: Int,
        @SerializedName("download_link")
        val download_link: String?,
        @SerializedName("change_log")
        val change_log: String?,
        @SerializedName("change_data")
        val change_data: Int,
        @SerializedName("created_at")
        val created_at: String?,
        @SerializedName("updated_at")
        val updated_at: String?,
    )
}
