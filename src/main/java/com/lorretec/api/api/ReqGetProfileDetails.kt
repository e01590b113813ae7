/*
 * Pairs an auth token with a profile id to request profile details.
 */
package com.lorretec.api.api

data class ReqGetProfileDetails(
        val authToken: String,
        val profileId: Long
)
