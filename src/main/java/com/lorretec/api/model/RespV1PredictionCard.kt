/*
 * Pairs two RespV1Prediction results, one per eye, read from the JSON keys right and left.
 */
package com.lorretec.api.model

import com.google.gson.annotations.SerializedName

data class RespV1PredictionCard(
    @SerializedName("right")
    val rightEyePrediction: RespV1Prediction?,
    @SerializedName("left")
    val leftEyePrediction: RespV1Prediction?
)
