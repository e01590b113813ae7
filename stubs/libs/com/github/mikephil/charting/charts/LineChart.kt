// Stand-in for MPAndroidChart's LineChart: a plain view that keeps its data and components and draws each data set as a polyline and the x axis labels its formatter gives.
package com.github.mikephil.charting.charts

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.github.mikephil.charting.animation.Easing
import com.github.mikephil.charting.components.Description
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.LineData

class LineChart @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    val axisLeft = YAxis()
    val axisRight = YAxis()
    val xAxis = XAxis()
    val legend = Legend()
    var description = Description()
    var data: LineData? = null
        set(value) {
            field = value
            invalidate()
        }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }

    fun clear() {
        data = null
    }

    /**
     * Only redraws at once; the duration and easing are ignored, where the library animates the
     * chart in over that time.
     */
    fun animateX(durationMillis: Int, easing: Easing.EasingOption) {
        invalidate()
    }

    fun animateY(durationMillis: Int, easing: Easing.EasingOption) {
        invalidate()
    }

    /**
     * Legend, description, grid lines, y axes, circles, value labels and each set's mode are kept
     * but never drawn here, unlike the library.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val sets = data?.dataSets ?: return
        val entries = sets.flatMap { it.values }
        if (entries.isEmpty()) return
        val minX = minOf(xAxis.axisMinimum, entries.minOf { it.x })
        val maxX = entries.maxOf { it.x }
        val minY = entries.minOf { it.y }
        val maxY = entries.maxOf { it.y }
        val w = (width - paddingLeft - paddingRight).toFloat()
        val formatter = xAxis.valueFormatter
        val showLabels = xAxis.isEnabled && xAxis.isDrawLabels && formatter != null
        labelPaint.color = xAxis.textColor
        labelPaint.textSize = xAxis.textSize * resources.displayMetrics.scaledDensity
        // Room under the lines for one row of x labels.
        val labelRow = if (showLabels) labelPaint.fontSpacing else 0f
        val h = (height - paddingTop - paddingBottom).toFloat() - labelRow
        val spanX = if (maxX > minX) maxX - minX else 1f
        val spanY = if (maxY > minY) maxY - minY else 1f
        if (showLabels) {
            // One label at each step of the granularity, from the axis minimum to the last point.
            val step = if (xAxis.granularity > 0f) xAxis.granularity else 1f
            var value = minX
            while (value <= maxX) {
                val x = paddingLeft + (value - minX) / spanX * w
                // Labels always go along the bottom, whatever the x axis position is set to, which
                // the library honours.
                canvas.drawText(formatter!!.getFormattedValue(value), x, height - paddingBottom - labelPaint.descent(), labelPaint)
                value += step
            }
        }
        for (set in sets) {
            paint.color = set.color
            paint.strokeWidth = set.lineWidth
            var lastX = 0f
            var lastY = 0f
            set.values.forEachIndexed { i, e ->
                val x = paddingLeft + (e.x - minX) / spanX * w
                val y = paddingTop + h - (e.y - minY) / spanY * h
                if (i > 0) canvas.drawLine(lastX, lastY, x, y, paint)
                lastX = x
                lastY = y
            }
        }
    }
}
