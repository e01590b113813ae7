/*
 * Pairs an auth token with a profile id to request a profile's report.
 */
package com.lorretec.api.api

data class ReqGetProfileReport(
        val authToken: String,
        val profileId: Long
)
