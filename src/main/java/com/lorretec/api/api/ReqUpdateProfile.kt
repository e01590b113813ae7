/*
 * Gson request body that maps a patient's profile fields to snake_case JSON keys; it extends
 * ReqCommon.
 */
package com.lorretec.api.api

import com.google.gson.annotations.SerializedName

/**
 * Id, name, birthday, address and school must be given. Every nullable field defaults to null.
 * authToken, address and school are var, so they can be reassigned after construction.
 */
data class ReqUpdateProfile(
    @SerializedName("auth_token") var authToken: String,
    @SerializedName("patient_id") val id: Long,
    @SerializedName("patient_name") val name: String,
    @SerializedName("birthday") val birthday: String,
    @SerializedName("address") var address: String,
    @SerializedName("school") var school: String,
    @SerializedName("image_path") var avatar: String? = null,
    @SerializedName("sex") var sex: Int? = null,
    @SerializedName("id_card") var NO: String? = null,
    @SerializedName("mom_vision") var motherVision: Int? = null,
    @SerializedName("father_vision") var fatherVision: Int? = null,
    @SerializedName("weight") var weight: Float? = null,
    @SerializedName("height") var height: Float? = null,
    @SerializedName("last_check_time") var latestVTDate: String? = null
) : ReqCommon()
