package com.syrirex.ui.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.View
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import com.syrirex.common.inch
import com.syrirex.repo.data.EDirection
import com.syrirex.repo.data.model.AEyeLevel

/**
 * Draws one row of tumbling-E optotypes, each [inchSize] inches high and turned by its
 * [EDirection.degree], with a marker under the current letter. A picture (resting image or a
 * short animation frame) replaces the letters while it is set.
 */
open class AEyeVisionTestView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val letterPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK }
    private val markerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#007ADA") }
    private val mainHandler = Handler(Looper.getMainLooper())

    private var letters: List<EDirection> = emptyList()
    private var letterSize = 0f
    private var currentIndex = 0
    private var drawable: Drawable? = null
    private var pendingEnd: Runnable? = null

    /**
     * The resting picture, shown until letters are shown and [clearDrawable] is called.
     */
    fun setInitDrawable(d: Drawable) {
        drawable = d
        invalidate()
    }

    /**
     * Shows [count] letters of the current row: [sequence] is [previous, current, next] when it
     * has more than one row, otherwise its only row is shown.
     */
    fun show(level: AEyeLevel?, count: Int, inchSize: Float, sequence: List<List<EDirection>>) {
        val row = when {
            sequence.size > 1 -> sequence[1]
            sequence.isNotEmpty() -> sequence[0]
            else -> emptyList()
        }
        letters = row.take(count)
        letterSize = context.inch(inchSize)
        currentIndex = 0
        invalidate()
    }

    fun clearDrawable() {
        drawable = null
        invalidate()
    }

    fun moveToNextLetter() {
        currentIndex++
        invalidate()
    }

    /**
     * Shows the picture [res] for a moment, then clears it and calls [onEnd] once.
     */
    fun playAnimation(@DrawableRes res: Int, onEnd: () -> Unit) {
        // An animation still running ends first, so each caller gets its callback once.
        pendingEnd?.let {
            mainHandler.removeCallbacks(it)
            pendingEnd = null
            it.run()
        }
        drawable = ContextCompat.getDrawable(context, res)
        invalidate()
        val end = Runnable {
            pendingEnd = null
            drawable = null
            invalidate()
            onEnd()
        }
        pendingEnd = end
        mainHandler.postDelayed(end, ANIMATION_MILLIS)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val picture = drawable
        if (picture != null) {
            val w = if (picture.intrinsicWidth > 0) picture.intrinsicWidth else width / 2
            val h = if (picture.intrinsicHeight > 0) picture.intrinsicHeight else height / 2
            val scale = minOf(1f, width.toFloat() / w, height.toFloat() / h)
            val dw = (w * scale).toInt()
            val dh = (h * scale).toInt()
            picture.setBounds((width - dw) / 2, (height - dh) / 2, (width + dw) / 2, (height + dh) / 2)
            picture.draw(canvas)
            return
        }
        if (letters.isEmpty() || letterSize <= 0f) return
        val gap = letterSize / 2f
        val total = letters.size * letterSize + (letters.size - 1) * gap
        var left = (width - total) / 2f
        val top = (height - letterSize) / 2f
        letters.forEachIndexed { index, direction ->
            drawE(canvas, left, top, letterSize, direction.degree)
            if (index == currentIndex) {
                val markerTop = top + letterSize + letterSize / 4f
                canvas.drawRect(left, markerTop, left + letterSize, markerTop + maxOf(2f, letterSize / 10f), markerPaint)
            }
            left += letterSize + gap
        }
    }

    /**
     * An E on a 5x5 grid, opening to the right before it is turned.
     */
    private fun drawE(canvas: Canvas, left: Float, top: Float, size: Float, degree: Float) {
        val unit = size / 5f
        canvas.save()
        canvas.rotate(degree, left + size / 2f, top + size / 2f)
        canvas.drawRect(left, top, left + unit, top + size, letterPaint)
        canvas.drawRect(left, top, left + size, top + unit, letterPaint)
        canvas.drawRect(left, top + 2 * unit, left + size, top + 3 * unit, letterPaint)
        canvas.drawRect(left, top + 4 * unit, left + size, top + size, letterPaint)
        canvas.restore()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // A pending animation still ends, so a caller waiting for it is resumed.
        pendingEnd?.let {
            mainHandler.removeCallbacks(it)
            pendingEnd = null
            it.run()
        }
    }

    companion object {
        private const val ANIMATION_MILLIS = 1200L
    }
}
