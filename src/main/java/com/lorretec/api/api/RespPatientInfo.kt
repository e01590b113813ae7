/*
 * With no @SerializedName, Gson reads the list from the key named result.
 */
package com.lorretec.api.api

data class RespPatientInfo(
  val result: List<PatientInfo>
) : RespAEye()
