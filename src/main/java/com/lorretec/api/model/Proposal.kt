/*
 * Immutable value pairing a named proposal with a prediction link and three diopter figures.
 */
package com.lorretec.api.model

data class Proposal(val name: String, val description: String, val predictionURL: String, val diopter: Float,
                    val diopterOfUsingWhen17yearsOld: Float,
                    val diopterOfNotUsingWhen17YearsOld: Float)
