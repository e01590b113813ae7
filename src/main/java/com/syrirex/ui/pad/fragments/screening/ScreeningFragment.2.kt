package com.syrirex.ui.pad.fragments.screening

/**
 * Top-level constant, so other classes can import it without a fragment instance.
 */
const val RESULT = 20025
