/*
 * Envelope whose result, read from the key result, is a WrappedArticles object.
 */
package com.lorretec.api.api

data class RespArticles(val result: WrappedArticles) : RespAEye()
