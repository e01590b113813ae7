/*
 * Turns the first finished gesture on the overlay into the start signal by resuming a suspended
 * coroutine. When that gesture ends, it rewrites the instruction text, shows the control image,
 * sets isStarted and detaches itself from the gestureDetector overlay, then resumes the caller.
 */
package com.syrirex.ui.mobile.fragments.vt.vtGame

import android.gesture.GestureOverlayView
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.syrirex.R
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

class UserTriggerStartListener(private val continuation: Continuation<Unit>,
                               private val fragment: VTStep6GameFragment) :
    GestureOverlayView.OnGestureListener {

    /**
     * Only the end of a gesture matters here, so start, move and cancel are ignored.
     */
    override fun onGestureStarted(overlay: GestureOverlayView?, event: MotionEvent?) {
    }


    override fun onGesture(overlay: GestureOverlayView?, event: MotionEvent?) {
    }

    override fun onGestureEnded(overlay: GestureOverlayView?, event: MotionEvent?) {
        if (!fragment.isStarted) {
            fragment.requireView().findViewById<AppCompatTextView>(R.id.controlText)
                .setText("根据看到的方向，滑动屏幕“上，下，左，右”\n若看不清，双击屏幕可以终止当前检测")
            fragment.requireView().findViewById<AppCompatImageView>(R.id.controlImage)
                .setVisibility(View.VISIBLE)
            fragment.isStarted = true
            fragment.requireView()
                .findViewById<GestureOverlayView>(R.id.gestureDetector)
                .removeOnGestureListener(this)
            // This runs after the listener is removed, so later gestures cannot resume this
            // continuation a second time.
            continuation.resume(Unit)
        }
    }

    override fun onGestureCancelled(overlay: GestureOverlayView?, event: MotionEvent?) {
    }

}
