/*
 * Holds a patient's name, age and id, each with a default.
 */
package com.lorretec.api.api

data class PatientInfo(
        val name: String = "Test",
        val age: Int = -1,
        val id: String? = "5841"
)
