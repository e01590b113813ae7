package com.syrirex.ui.mobile.fragments.vt.vtGame

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class VTStep6GameFragmentPlayAnimationResultCallback1(private val continuation: Continuation<Boolean>) : Function1<Boolean, Unit> {
    /**
     * Must run at most once; resuming a continuation twice throws.
     */
    override fun invoke(success: Boolean) {
        continuation.resume(success)
    }
}
