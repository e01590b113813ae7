// Stand-in for MPAndroidChart's chart data classes (Entry, LineDataSet, LineData): they keep the points and styles.
package com.github.mikephil.charting.data

import android.graphics.Color

open class Entry(var x: Float, var y: Float)

class LineDataSet(val values: List<Entry>, val label: String) {
    enum class Mode { LINEAR, STEPPED, CUBIC_BEZIER, HORIZONTAL_BEZIER }

    /**
     * Starts as Color.BLUE with width 1f in this stub, whereas MPAndroidChart starts a line at
     * rgb(140, 234, 255) and 2.5f.
     */
    var color: Int = Color.BLUE
    var lineWidth: Float = 1f
    var mode: Mode = Mode.LINEAR
    var isDrawCirclesEnabled: Boolean = true
        private set
    var isDrawCircleHoleEnabled: Boolean = true
        private set

    fun setDrawCircles(enabled: Boolean) {
        isDrawCirclesEnabled = enabled
    }

    fun setDrawCircleHole(enabled: Boolean) {
        isDrawCircleHoleEnabled = enabled
    }
}

class LineData(val dataSets: List<LineDataSet>) {
    var isDrawValuesEnabled: Boolean = true
        private set

    fun setDrawValues(enabled: Boolean) {
        isDrawValuesEnabled = enabled
    }
}
