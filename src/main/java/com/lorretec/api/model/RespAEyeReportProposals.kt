/*
 * Splits a report's proposals into one list for the right side and one for the left.
 */
package com.lorretec.api.model

data class RespAEyeReportProposals(
    val right: List<Proposal>,
    val left: List<Proposal>,
)
