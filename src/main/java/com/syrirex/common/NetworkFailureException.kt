/*
 * Exception whose message is the given failure text, passed straight to Exception.
 */
package com.syrirex.common

class NetworkFailureException(failure: String) : Exception(failure)
