/*
 * Holds one eye's prediction result as parsed by Gson, with each property filled from the JSON key
 * named in its SerializedName annotation.
 */
package com.lorretec.api.model

import com.google.gson.annotations.SerializedName

/**
 * Several properties are named apart from their keys, such as sphere read into diopter; every
 * value is a nullable string, so an absent key leaves null.
 */
data class RespV1Prediction(

    @SerializedName("conclusion")
    val conclusion: String?,

    @SerializedName("vision")
    val vision: String?,

    @SerializedName("sphere")
    val diopter: String?,

    @SerializedName("future_sphere")
    val predictDiopter: String?,

    @SerializedName("eye_level")
    val compareResultToStandard: String?,

    @SerializedName("suggestion")
    val suggestion: String?,

    @SerializedName("stand_word")
    val standard: String?,

    @SerializedName("child_vision_image")
    val predictImage: String?
)
