// Stand-in for MPAndroidChart's LineChart: a plain view that keeps its data and components and draws each data set as a polyline.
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

    fun clear() {
        data = null
    }

    fun animateX(durationMillis: Int, easing: Easing.EasingOption) {
        invalidate()
    }

    fun animateY(durationMillis: Int, easing: Easing.EasingOption) {
        invalidate()
    }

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
        val h = (height - paddingTop - paddingBottom).toFloat()
        val spanX = if (maxX > minX) maxX - minX else 1f
        val spanY = if (maxY > minY) maxY - minY else 1f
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
