/*
 * An Exception subtype with no message or cause, so only its type tells it apart.
 */
package com.syrirex.common

class NullResponseBodyException : Exception()
