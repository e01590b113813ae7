/*
 * Gson-mapped record whose JSON keys province and cities fill name and cities.
 */
package com.syrirex.repo.data.model

import com.google.gson.annotations.SerializedName

data class Province(
    @SerializedName("province") val name: String,
    @SerializedName("cities") val cities: List<String>
)
