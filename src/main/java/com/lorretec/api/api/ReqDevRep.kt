/*
 * A device event body; device_id and event are required, while id, type and glass_type may be
 * null.
 */
package com.lorretec.api.api

data class ReqDevRep(
    public val device_id:String,
    public val event:String,
    public val id:String?,
    public val type:String?,
    public val glass_type:String?
)
