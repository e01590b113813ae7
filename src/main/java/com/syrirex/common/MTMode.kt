/*
 * Enumerates three mode constants, _5M, _2_5M and TEST, which carry no data.
 */
package com.syrirex.common

enum class MTMode {
    _5M,
    _2_5M,
    TEST,
}
