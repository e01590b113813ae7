/*
 * Draws a bar chart in which each entry gets an equal-width slot across the padded width, with a
 * strip for labels below the bars. Entries accumulate through addEntries until clear is called.
 * Every mutation, including the max and selectedEntryIndex setters, invalidates the view so onDraw
 * repaints. Bars are scaled against max when it is positive, otherwise against the largest entry
 * value.
 */
package com.syrirex.ui.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View

/**
 * Daily bar chart: one bar per [Entry], its height [Entry.value] out of [max], the label under it.
 * The bar at [selectedEntryIndex] (-1 for none) is highlighted.
 */
class AEyeLinearChartView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    class Entry(val label: String, val value: Int)

    private val entries = ArrayList<Entry>()

    var max: Int = 0
        set(value) {
            field = value
            invalidate()
        }

    var selectedEntryIndex: Int = -1
        set(value) {
            field = value
            invalidate()
        }

    private val barPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#C8E1F7") }
    private val selectedBarPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#007ADA") }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#888888")
        textAlign = Paint.Align.CENTER
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11f, resources.displayMetrics)
    }
    /**
     * Copies textPaint so size and centre alignment match; only the colour differs.
     */
    private val selectedTextPaint = Paint(textPaint).apply { color = Color.parseColor("#007ADA") }

    fun clear() {
        entries.clear()
        invalidate()
    }

    /**
     * Appends rather than replaces, so callers call clear first to show a new set.
     */
    fun addEntries(list: List<Entry>) {
        entries.addAll(list)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (entries.isEmpty()) return
        val left = paddingLeft.toFloat()
        val top = paddingTop.toFloat()
        val chartWidth = (width - paddingLeft - paddingRight).toFloat()
        // Reserves 1.6 times the text size below the bars, and the label baseline sits 1.3 times
        // the text size below the bar base.
        val labelHeight = textPaint.textSize * 1.6f
        val chartHeight = height - paddingTop - paddingBottom - labelHeight
        if (chartWidth <= 0f || chartHeight <= 0f) return
        // For example, 700px of content width and 7 entries give slots of 100, with bars 50 wide
        // centred at 50, 150 and so on.
        val slot = chartWidth / entries.size
        val barWidth = slot * 0.5f
        // With max at 0 and entries 3, 6 and 0, the scale top is 6. The floor of 1 avoids dividing
        // by zero when every value is 0.
        val top100 = if (max > 0) max else (entries.maxOf { it.value }).coerceAtLeast(1)
        entries.forEachIndexed { index, entry ->
            val selected = index == selectedEntryIndex
            val centerX = left + slot * index + slot / 2f
            // Values above the scale top are drawn at full height, and negative values at zero
            // height.
            val ratio = (entry.value.toFloat() / top100).coerceIn(0f, 1f)
            val barTop = top + chartHeight * (1f - ratio)
            canvas.drawRect(
                centerX - barWidth / 2f, barTop, centerX + barWidth / 2f, top + chartHeight,
                if (selected) selectedBarPaint else barPaint
            )
            canvas.drawText(
                entry.label, centerX, top + chartHeight + textPaint.textSize * 1.3f,
                if (selected) selectedTextPaint else textPaint
            )
        }
    }
}
