/*
 * Request body for creating a profile, converted to JSON by Gson using the key in each
 * @SerializedName rather than the Kotlin property name.
 */
package com.lorretec.api.api

import com.google.gson.annotations.SerializedName

/**
 * Only authToken, name, birthday and address must be given; the rest default to null, and Gson's
 * default setup leaves nulls out of the JSON. Names and keys often differ, e.g. NO is sent as
 * id_card and latestVTDate as check_time.
 */
data class ReqNewProfile(
    @SerializedName("auth_token")
    var authToken: String,
    @SerializedName("patient_name")
    val name: String,
    @SerializedName("birthday")
    val birthday: String,
    @SerializedName("address")
    var address: String,
    @SerializedName("school")
    var school: String? = null,
    @SerializedName("image_path")
    var avatar: String? = null,
    @SerializedName("sex")
    var sex: Int? = null,
    @SerializedName("id_card")
    var NO: String? = null,
    @SerializedName("mom_vision")
    var motherVision: Int? = null,
    @SerializedName("father_vision")
    var fatherVision: Int? = null,
    @SerializedName("weight")
    var weight: Float? = null,
    @SerializedName("height")
    var height: Float? = null,
    @SerializedName("check_time")
    var latestVTDate: String? = null,
    @SerializedName("left_eye")
    var leftEyeVision: Float? = null,
    @SerializedName("right_eye")
    var rightEyeVision: Float? = null,
    @SerializedName("l_c")
    var leftAstigmatism: Float? = null,
    @SerializedName("r_c")
    var rightAstigmatism: Float? = null,
) :
    ReqCommon()
