/*
 * Draws a radar chart of named values: concentric rings, one labelled spoke per entry, and a
 * gradient-filled polygon joining the values. Setting entries or resizing recomputes the radius
 * and center, and both also request a redraw. onDraw paints the rings, then the spokes and labels,
 * then the value shape, so the fill sits on top. Each spoke, label and vertex is placed by
 * rotating a point above the center by index * 360 / entries.size degrees, so entry 0 is at the
 * top and later entries follow clockwise.
 */
package com.syrirex.ui.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Shader
import android.text.TextPaint
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.syrirex.R
import com.syrirex.common._paddingStart
import com.syrirex.common.dp
import com.syrirex.common.heightWithoutPadding
import com.syrirex.common.sp
import com.syrirex.common.widthWithoutPadding
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

class AEyeRadarView @JvmOverloads constructor(
    context: Context?,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * The setter compares lists by content, so assigning an equal list skips the recompute and
     * redraw.
     */
    var entries: List<RadarValueEntry> = listOf()
        set(value) {
            if (field == value) return
            field = value
            invalidateRadius()
            invalidate()
        }

    /**
     * The gradient runs diagonally across the view size as it is when this paint is first used.
     */
    private val valuePaint by lazy {
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = LinearGradient(
                0f, 0f, width.toFloat(), height.toFloat(),
                ContextCompat.getColor(this@AEyeRadarView.context, R.color.gradientStartAlphaColor),
                ContextCompat.getColor(this@AEyeRadarView.context, R.color.gradientEndAlphaColor),
                Shader.TileMode.CLAMP
            )
        }
    }

    private val textPaint by lazy {
        TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            textSize = this@AEyeRadarView.context.sp(15f)
            style = Paint.Style.FILL
        }
    }

    private val linePaint by lazy {
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#F2F2F2")
            style = Paint.Style.STROKE
            strokeWidth = this@AEyeRadarView.context.dp(1f)
        }
    }

    private val innerCirclePaint by lazy {
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#F2F2F2")
            style = Paint.Style.STROKE
            strokeWidth = this@AEyeRadarView.context.dp(1f)
        }
    }

    private val outlineCirclePaint by lazy {
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#EAEAEA")
            style = Paint.Style.STROKE
            strokeWidth = this@AEyeRadarView.context.dp(3f)
        }
    }

    private var radius = 0f
    private var centerX = 0f
    private var centerY = 0f
    private val valuePath = Path()
    /**
     * Full scale and ring spacing: with 100 and 20, drawCircles draws rings at 0, 20, 40, 60, 80
     * and 100.
     */
    private var max = 100
    private var step = 20
    private val tempMatrix = Matrix()

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        invalidateRadius()
    }

    override fun onDraw(canvas: Canvas?) {
        // Returning here also keeps drawLinesAndTitles from calling first() on an empty list.
        if (entries.isEmpty()) return

        canvas?.run {
            drawCircles(this)
            drawLinesAndTitles(this)
            drawValues(this)
        }
    }

    private fun drawValues(canvas: Canvas) {
        val singleAngle = 360f / entries.size
        valuePath.reset()
        val temp = FloatArray(2)
        entries.forEachIndexed { index, it ->
            val x = centerX
            // Example: radius 200 and value 50 give a point 100 px above the center before
            // rotation. Values above max land outside the outer ring.
            val y = centerY - ((radius * it.value) / max)
            val point = floatArrayOf(x, y)
            tempMatrix.reset()
            // Positive degrees turn clockwise on screen, so with four entries, index 1 (90°)
            // points right.
            tempMatrix.postRotate(index * singleAngle, centerX, centerY)
            tempMatrix.mapPoints(temp, point)
            if (index == 0) {
                valuePath.moveTo(temp[0], temp[1])
            } else {
                valuePath.lineTo(temp[0], temp[1])
            }
        }
        valuePath.close()
        canvas.run {
            save()
            // Clipping to the polygon and then filling the whole canvas paints the gradient only
            // inside the shape. save/restore removes the clip afterwards.
            clipPath(valuePath)
            drawPaint(valuePaint)
            restore()
        }
    }

    private fun invalidateRadius() {
        val size = widthWithoutPadding()
        val height = heightWithoutPadding()

        // Widest label width. Example: content 600x500 and a widest label of 80 give radius
        // min(440, 340) / 2 = 170.
        var max = 0f
        entries.forEach {
            max = max(max, textPaint.measureText(it.name).toFloat())
        }

        // Leave room on every side for the widest label
        radius = min(size - 2 * max, height - 2 * max) * 0.5f
        // The center is the middle of the padded content area, not of the full view.
        centerX = size * 0.5f + _paddingStart()
        centerY = height * 0.5f + paddingTop
    }

    private fun drawLinesAndTitles(canvas: Canvas) {
        val sections = entries.size
        val singleAngle = 360f / sections

        // The distances of the label anchor and the spoke end from the top padding come from the
        // first label's width. Rotating about the center keeps every spoke the same length.
        val textWidth = textPaint.measureText(entries.first().name)
        val firstPoint = floatArrayOf(centerX, paddingTop + textWidth * 0.5f)
        val secPoint = floatArrayOf(centerX, paddingTop + textWidth)
        val temp = FloatArray(2)

        val point = FloatArray(2)
        repeat(sections) {
            val angle = singleAngle * it
            tempMatrix.reset()
            tempMatrix.postRotate(angle, centerX, centerY)
            tempMatrix.mapPoints(temp, firstPoint)
            tempMatrix.mapPoints(point, secPoint)
            canvas.drawLine(centerX, centerY, point[0], point[1], linePaint)

            // Angles above 180 lie on the left half. Those labels move left by 20% of their width,
            // the others move right, and those at 0 and 180 stay centered.
            val right = angle > 180f
            val top = angle % 180f == 0f

            val text = this.entries[it].name
            val measureText = textPaint.measureText(text)
            // Adding |ascent| minus half the line height to the point's y centers the text
            // vertically on it.
            val textHeight =
                textPaint.fontMetrics.descent - textPaint.fontMetrics.ascent
            // Center the label on its point, shifted sideways away from the vertical axis
            canvas.drawText(
                this.entries[it].name,
                temp[0] - (measureText * 0.5f + when {
                    top -> 0f
                    right -> measureText * 0.2f
                    else -> -measureText * 0.2f
                }),
                temp[1] + (abs(textPaint.fontMetrics.ascent) - textHeight * 0.5f),
                textPaint
            )
        }
    }

    private fun drawCircles(canvas: Canvas) {
        (0..max step step).forEach {
            // Ring radius scales with its value. For example, the 40 ring is 0.4 * radius.
            canvas.drawCircle(
                centerX,
                centerY,
                radius * (1f * it / max),
                innerCirclePaint
            )

        }
        // The thicker outer ring is drawn last at full radius, over the ring for max.
        canvas.drawCircle(centerX, centerY, radius, outlineCirclePaint)
    }

    /**
     * value is on the same scale as max, so 100 reaches the outer ring.
     */
    data class RadarValueEntry(val name: String, val value: Float)
}
