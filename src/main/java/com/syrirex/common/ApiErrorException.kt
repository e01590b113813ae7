/*
 * Exception carrying a numeric code, with the error text as its message.
 */
package com.syrirex.common

class ApiErrorException(val code: Int, error: String) : Exception(error)
