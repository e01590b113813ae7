/*
 * Lets callers read the success flag, error message and code of a response.
 */
package com.lorretec.api.api

interface RespBase {
    fun isApiSuccessful(): Boolean
    fun apiErrorMessage(): String
    fun errorCode(): Int
}
