/*
 * Pairs a month label with a vision value that can be updated later.
 */
package com.syrirex.common

data class AeyeTrendBean(val month: String, var vision: Float)
