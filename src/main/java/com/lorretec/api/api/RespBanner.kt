/*
 * Envelope whose result, read from the key result, is a list of WrappedBanner entries.
 */
package com.lorretec.api.api

data class RespBanner(val result: List<WrappedBanner>) : RespAEye()
