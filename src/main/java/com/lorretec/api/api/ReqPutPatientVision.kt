/*
 * Pair of eye vision strings; Gson uses the property names as keys.
 */
package com.lorretec.api.api

data class ReqPutPatientVision(
    val left_eye: String,
    val right_eye: String,
)
