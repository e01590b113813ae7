// Stand-in for MPAndroidChart's chart components (axes, legend, description): they keep their settings.
package com.github.mikephil.charting.components

import android.graphics.Color
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter

open class ComponentBase {
    var isEnabled: Boolean = true
    var textColor: Int = Color.BLACK
    var textSize: Float = 10f
}

class Description : ComponentBase() {
    /**
     * Empty by default, where the library's description starts as "Description Label".
     */
    var text: String = ""
}

open class AxisBase : ComponentBase() {
    var gridColor: Int = Color.GRAY
    /**
     * Starts at 0 instead of being computed from the data as in the library, so the stub chart
     * always stretches its x range to include this value.
     */
    var axisMinimum: Float = 0f
    var granularity: Float = 1f
    var valueFormatter: IndexAxisValueFormatter? = null
    var labelCount: Int = 6
        private set
    var isForceLabels: Boolean = false
        private set
    var isDrawAxisLine: Boolean = true
        private set
    var isDrawLabels: Boolean = true
        private set

    fun setDrawAxisLine(enabled: Boolean) {
        isDrawAxisLine = enabled
    }

    fun setDrawLabels(enabled: Boolean) {
        isDrawLabels = enabled
    }

    fun setLabelCount(count: Int, force: Boolean) {
        labelCount = count
        isForceLabels = force
    }
}

class YAxis : AxisBase()

class XAxis : AxisBase() {
    enum class XAxisPosition { TOP, BOTTOM, BOTH_SIDED, TOP_INSIDE, BOTTOM_INSIDE }

    var position: XAxisPosition = XAxisPosition.TOP
}

class Legend : ComponentBase() {
    enum class LegendForm { NONE, EMPTY, DEFAULT, SQUARE, CIRCLE, LINE }
    enum class LegendHorizontalAlignment { LEFT, CENTER, RIGHT }
    enum class LegendVerticalAlignment { TOP, CENTER, BOTTOM }
    enum class LegendOrientation { HORIZONTAL, VERTICAL }

    var form: LegendForm = LegendForm.SQUARE
    var horizontalAlignment: LegendHorizontalAlignment = LegendHorizontalAlignment.LEFT
    var verticalAlignment: LegendVerticalAlignment = LegendVerticalAlignment.BOTTOM
    var orientation: LegendOrientation = LegendOrientation.HORIZONTAL
    var xEntrySpace: Float = 6f
    var yEntrySpace: Float = 0f
    var formSize: Float = 8f
}
