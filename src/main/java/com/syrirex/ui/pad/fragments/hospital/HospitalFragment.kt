package com.syrirex.ui.pad.fragments.hospital

/**
 * Compile-time constant, inlined wherever it is used.
 */
const val H_RESULT = 20026
