/*
 * Mutable data holder for one banner record, with timestamps, sorting and type kept as raw
 * strings.
 */
package com.lorretec.api.api

data class WrappedBanner(
    var id: Int,
    var url: String,
    var description: String,
    var created_at: String,
    var updated_at: String,
    var sorting: String,
    var link_url: String,
    var product_type: String
)
