package com.syrirex.ui.pad

import android.app.Activity
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.syrirex.AppTest
import com.syrirex.R
import com.syrirex.repo.data.EDirection
import com.syrirex.ui.view.AEyeVisionTestPadView
import com.syrirex.ui.view.AEyeVisionTestView
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import java.time.Duration

// The tablet's vision test (VTGamePadActivity), played on its screen.

internal fun touch(view: View, x: Float, y: Float, action: Int) =
    view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0))

internal val Activity.letters get() = findViewById<AEyeVisionTestPadView>(R.id.eyeTestView)

/** Any key starts the eye the screen asks for, once it tells which eye to cover ([cover]). */
internal fun AppTest.startEye(game: Activity, cover: String) {
    waitUntil { game.findViewById<TextView>(R.id.textView30).text.toString() == cover && game.findViewById<View>(R.id.instruction).visibility == View.VISIBLE }
    val overlay = game.findViewById<View>(R.id.gestureDetector)
    waitUntil {
        touch(overlay, 300f, 300f, MotionEvent.ACTION_DOWN)
        touch(overlay, 300f, 300f, MotionEvent.ACTION_UP)
        pass(Duration.ofMillis(100)) // the left eye starts 300 ms after the right one ends
        game.letters.visibility == View.VISIBLE
    }
}

/** Swipes the way the marked letter opens ([right]) or another way; the letter asked for is one of those shown. */
internal fun AppTest.answer(game: Activity, vararg right: Boolean) = right.forEach { isRight ->
    val overlay = game.findViewById<View>(R.id.gestureDetector)
    waitUntil { shadowOf(overlay).onTouchListener != null }
    val shown = AEyeVisionTestView::class.java.getDeclaredField("letters").apply { isAccessible = true }.get(game.letters) as List<*>
    val index = AEyeVisionTestView::class.java.getDeclaredField("currentIndex").apply { isAccessible = true }.getInt(game.letters)
    assertTrue("asked for letter ${index + 1} of ${shown.size} shown", index < shown.size)
    val direction = if (isRight) shown[index] as EDirection else EDirection.values().first { it != shown[index] }
    val (dx, dy) = when (direction) {
        EDirection.UP -> 0f to -200f
        EDirection.DOWN -> 0f to 200f
        EDirection.LEFT -> -200f to 0f
        EDirection.RIGHT -> 200f to 0f
    }
    touch(overlay, 300f, 300f, MotionEvent.ACTION_DOWN)
    touch(overlay, 300f + dx, 300f + dy, MotionEvent.ACTION_MOVE)
    touch(overlay, 300f + dx, 300f + dy, MotionEvent.ACTION_UP)
}

/** Right eye 4.8 (passes 4.8, fails 4.9), left eye 4.7 (fails 4.8, passes 4.7), up to the result screen. */
internal fun AppTest.playRight48Left47(game: Activity) {
    startEye(game, "捂住左眼")
    answer(game, true, true, true, false, false, false)
    startEye(game, "捂住右眼")
    answer(game, false, false, false, true, true, true)
}
