/*
 * Mutable request fields without annotations, so JSON keys follow property names; id and force may
 * be null.
 */
package com.lorretec.api.api

data class ReqBindingActivity(
    var type: String,
    var device_id: String,
    var connection_token: String,
    var organization_id: Int,
    var id: Int?,
    var force: Boolean?
)
