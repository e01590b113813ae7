package com.syrirex.ui.mobile.fragments.vt.vtGame

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class VTStep6GameFragmentPlayAnimationResultCallback2(private val continuation: Continuation<Boolean>) : Function1<Boolean, Unit> {
    /**
     * Call only once per suspension; a second resume throws IllegalStateException.
     */
    override fun invoke(success: Boolean) {
        continuation.resume(success)
    }
}
