/*
 * A one-shot callback that hands a direction gesture back to a suspended coroutine awaiting user
 * input, then moves the fragment on to its next letter.
 */
package com.syrirex.ui.mobile.fragments.vt.vtGame

import android.gesture.GestureOverlayView
import com.syrirex.R
import com.syrirex.repo.data.UserInputGesture
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class VTStep6GameFragmentDirectionInput(private val continuation: Continuation<UserInputGesture>, private val fragment: VTStep6GameFragment) : Function1<UserInputGesture, Unit> {
    override fun invoke(input: UserInputGesture) {
        // Taps are ignored; only a direction gesture completes the input
        if (input !is UserInputGesture.Tap){
            // The touch listener is removed before resuming, so no further gesture reaches this
            // callback; resuming the same continuation twice throws.
            fragment.view!!.findViewById<GestureOverlayView>(R.id.gestureDetector).setOnTouchListener(null)
            continuation.resume(input)
            fragment.moveToNextLetter()
        }
    }
}
