/*
 * Turns touch gestures, and Bluetooth direction messages on tablets, into UserInputGesture
 * callbacks. onTouch feeds events to GestureDetectorCompat, which calls the overrides below.
 * onDown reports that a gesture has started, and taps, double taps and swipes become Tap, Stop or
 * Direction. Stop comes from a single tap up on tablets but from a double tap on phones.
 */
package com.syrirex.ui.mobile.fragments.vt.vtSteps

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View

import androidx.core.view.GestureDetectorCompat

import com.syrirex.common.BlueToothPath
import com.syrirex.common.bleHelper
import com.syrirex.common.isTablet
import com.syrirex.repo.data.EDirection
import com.syrirex.repo.data.UserInputGesture

import timber.log.Timber

class AEyeGestureDetector(
    val context: Context,
    var onGestureStartListener: (() -> Unit)? = null,
    var onGestureDetectedListener: ((UserInputGesture) -> Unit)? = null
) : GestureDetector.SimpleOnGestureListener(), View.OnTouchListener {

    init {
        if (isTablet) {
            // Registers the Bluetooth handler at construction, and only on tablets.
            bleHelper.setBleMsg(::bleMsg)
        }
    }

    private fun bleMsg(msg: String){
        if (isTablet) {
            Timber.d("蓝牙 收到方向 $msg")
            // The incoming message is matched against the path strings of BlueToothPath, and any
            // other text becomes a Tap.
            when (msg) {
                BlueToothPath.UP.path -> onGestureDetectedListener?.invoke(
                    UserInputGesture.Direction(
                        EDirection.UP
                    )
                )
                BlueToothPath.RIGHT.path -> onGestureDetectedListener?.invoke(
                    UserInputGesture.Direction(
                        EDirection.RIGHT
                    )
                )
                BlueToothPath.DOWN.path -> onGestureDetectedListener?.invoke(
                    UserInputGesture.Direction(
                        EDirection.DOWN
                    )
                )
                BlueToothPath.LEFT.path -> onGestureDetectedListener?.invoke(
                    UserInputGesture.Direction(
                        EDirection.LEFT
                    )
                )
                else -> {
                    Timber.e("蓝牙 收到未知方向")
                    // Any other key of the remote reports a Tap, so each press gives one input.
                    onGestureDetectedListener?.invoke(UserInputGesture.Tap)
                }
            }
        }
    }

    private val detector = GestureDetectorCompat(context, this)

    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        return detector.onTouchEvent(event);
    }

    override fun onDown(e: MotionEvent?): Boolean {
        onGestureStartListener?.invoke();
        // Returning true claims the gesture so that later events of it reach the detector. Without
        // this, taps and scrolls would not be reported.
        return true;
    }

    override fun onSingleTapConfirmed(e: MotionEvent?): Boolean {
        onGestureDetectedListener?.invoke(UserInputGesture.Tap);
        return true;
    }

    // Pad专用的单击事件
    override fun onSingleTapUp(e: MotionEvent?): Boolean {
        // On a tablet, one tap gives Stop here at once and then Tap from onSingleTapConfirmed when
        // no second tap follows.
        if (isTablet) {
            onGestureDetectedListener?.invoke(UserInputGesture.Stop);
        }
        return true;
    }

    override fun onDoubleTap(e: MotionEvent?): Boolean {
        if (!isTablet) {
            onGestureDetectedListener?.invoke(UserInputGesture.Stop);
        }
        return true;
    }

    override fun onScroll(
        startPointF: MotionEvent?,
        endPointF: MotionEvent?,
        distanceX: Float,
        distanceY: Float
    ): Boolean {
        if (startPointF == null || endPointF == null) return false

        // These offsets are absolute distances, so direction is taken from the sign comparisons
        // further down.
        val offsetX =
            if (endPointF.x > startPointF.x) endPointF.x - startPointF.x else startPointF.x - endPointF.x
        val offsetY =
            if (endPointF.y > startPointF.y) endPointF.y - startPointF.y else startPointF.y - endPointF.y
        // Drags shorter than 80 px on both axes are not counted as a swipe.
        if (offsetX < 80 && offsetY < 80) {
            return false;
        }

        // The angle is measured from the vertical: 0° is straight up or down and 90° is sideways.
        // For offsetX 30 and offsetY 120 it is about 14°, which gives UP or DOWN.
        val angle = Math.atan2(offsetX.toDouble(), offsetY.toDouble())
        val angleTarget = Math.toDegrees(angle);

        var direction: EDirection? = null;
        // Angles between 35° and 55° give no direction. For example, 100 by 100 gives 45°, which
        // is ignored while the method still returns true.
        if (angleTarget >= 0.0 && angleTarget <= 35.0) {
            // Screen y grows downward, so a smaller end y means the finger moved up.
            direction =
                if (endPointF.y < startPointF.y) EDirection.UP else EDirection.DOWN;
        } else if (angleTarget >= 55.0 && angleTarget <= 90.0) {
            direction = if (endPointF.x < startPointF.x) EDirection.LEFT else EDirection.RIGHT;
        }

        if (direction != null) {
            // onScroll fires many times during one drag, and each call measures from the down
            // event. A long swipe can therefore report the same direction more than once.
            onGestureDetectedListener?.invoke(UserInputGesture.Direction(direction));
        }

        return true;
    }
}
