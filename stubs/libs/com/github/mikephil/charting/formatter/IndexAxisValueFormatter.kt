// Stand-in for MPAndroidChart's IndexAxisValueFormatter: maps an x index to its label.
package com.github.mikephil.charting.formatter

class IndexAxisValueFormatter(private val values: List<String>) {
    fun getFormattedValue(value: Float): String {
        val index = Math.round(value)
        return if (index >= 0 && index < values.size) values[index] else ""
    }
}
