/*
 * Builds a dialog in code that is pinned to the bottom of the window, with a cancel/confirm row
 * above five NumberPicker wheels. The year range comes from the begin and end calendars, and
 * months run 1 to 12. updateDays recomputes the day range whenever the year or month wheel
 * changes. show parses the text through DateFormatUtils, clamps it into range and loads the
 * wheels. Confirm rebuilds a timestamp from the wheels, clamps it again and passes it to callback.
 * Both show and confirm read canShowPreciseTime, so it should be set before show.
 */
package com.syrirex.ui.view.datepicker

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.view.Window
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.TextView
import java.util.Calendar

/**
 * A bottom dialog of number wheels (year, month, day, and hour and minute with precise time)
 * limited to [beginTimestamp]..[endTimestamp]. "确定" reports the picked time to [callback].
 */
class CustomDatePicker(
    context: Context,
    private val callback: Callback,
    private val beginTimestamp: Long,
    private val endTimestamp: Long
) {
    interface Callback {
        fun onTimeSelected(timestamp: Long)
    }

    /**
     * The dialog and wheels are created once and reused on every show.
     */
    private val dialog = Dialog(context)
    private val yearPicker = NumberPicker(context)
    private val monthPicker = NumberPicker(context)
    private val dayPicker = NumberPicker(context)
    private val hourPicker = NumberPicker(context)
    private val minutePicker = NumberPicker(context)
    /**
     * Decides both the pattern show parses with and whether the hour and minute wheels enter
     * selectedTime.
     */
    private var canShowPreciseTime = true
    private var canShowAnim = true

    /**
     * These calendars only bound the year wheel, so months and days outside the range can still be
     * picked; the clamps at confirm and show cover that.
     */
    private val begin = Calendar.getInstance().apply { timeInMillis = beginTimestamp }
    private val end = Calendar.getInstance().apply { timeInMillis = endTimestamp }

    init {
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.WHITE)
        }
        val buttons = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
        buttons.addView(button(context, "取消", Color.parseColor("#888888")) { dialog.dismiss() },
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        buttons.addView(button(context, "确定", Color.parseColor("#007ADA")) {
            // For example, with begin at 2020-03-15 and a picked 2020-01-01, the callback receives
            // beginTimestamp itself.
            callback.onTimeSelected(selectedTime().coerceIn(beginTimestamp, endTimestamp))
            dialog.dismiss()
        }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        root.addView(buttons)
        val wheels = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
        }
        listOf(yearPicker, monthPicker, dayPicker, hourPicker, minutePicker).forEach {
            // Blocks focus on each picker's inner text field so tapping a wheel does not open the
            // keyboard.
            it.descendantFocusability = NumberPicker.FOCUS_BLOCK_DESCENDANTS
            wheels.addView(it, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        }
        root.addView(wheels)
        yearPicker.minValue = begin.get(Calendar.YEAR)
        yearPicker.maxValue = end.get(Calendar.YEAR)
        monthPicker.minValue = 1
        monthPicker.maxValue = 12
        hourPicker.minValue = 0
        hourPicker.maxValue = 23
        minutePicker.minValue = 0
        minutePicker.maxValue = 59
        // Both wheels feed the day count, so February gives 29 days in 2024 and 28 in 2023.
        yearPicker.setOnValueChangedListener { _, _, _ -> updateDays() }
        monthPicker.setOnValueChangedListener { _, _, _ -> updateDays() }
        // The title feature must be requested before setContentView, or the window rejects it.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(root)
        // Full width at the bottom of the screen, like an input panel.
        dialog.window?.let {
            it.setGravity(Gravity.BOTTOM)
            it.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }

    fun setCancelable(cancelable: Boolean) {
        dialog.setCancelable(cancelable)
    }

    /**
     * False shows year, month and day only.
     */
    fun setCanShowPreciseTime(canShowPreciseTime: Boolean) {
        this.canShowPreciseTime = canShowPreciseTime
        val visibility = if (canShowPreciseTime) android.view.View.VISIBLE else android.view.View.GONE
        hourPicker.visibility = visibility
        minutePicker.visibility = visibility
    }

    fun setScrollLoop(canLoop: Boolean) {
        listOf(yearPicker, monthPicker, dayPicker, hourPicker, minutePicker).forEach {
            it.wrapSelectorWheel = canLoop
        }
    }

    fun setCanShowAnim(canShowAnim: Boolean) {
        this.canShowAnim = canShowAnim
        // Zero removes the window animation entirely.
        dialog.window?.setWindowAnimations(if (canShowAnim) android.R.style.Animation_InputMethod else 0)
    }

    /**
     * Opens the dialog at [dateStr] (the format follows setCanShowPreciseTime).
     */
    fun show(dateStr: String) {
        // Text that fails to parse becomes 0, which the clamp raises to beginTimestamp, so the
        // dialog opens at the start of the range.
        val time = DateFormatUtils.str2Long(dateStr, canShowPreciseTime)
            .coerceIn(beginTimestamp, endTimestamp)
        val calendar = Calendar.getInstance().apply { timeInMillis = time }
        yearPicker.value = calendar.get(Calendar.YEAR)
        monthPicker.value = calendar.get(Calendar.MONTH) + 1
        // Must run after the year and month are set and before the day, so the day wheel's maximum
        // already fits the target month.
        updateDays()
        dayPicker.value = calendar.get(Calendar.DAY_OF_MONTH)
        hourPicker.value = calendar.get(Calendar.HOUR_OF_DAY)
        minutePicker.value = calendar.get(Calendar.MINUTE)
        dialog.show()
    }

    private fun updateDays() {
        val calendar = Calendar.getInstance().apply {
            // clear zeroes every field and the day is fixed at 1, so getActualMaximum depends only
            // on the year and month, and today's date cannot roll the calendar into the next
            // month.
            clear()
            set(yearPicker.value, monthPicker.value - 1, 1)
        }
        dayPicker.minValue = 1
        dayPicker.maxValue = calendar.getActualMaximum(Calendar.DAY_OF_MONTH)
    }

    /**
     * clear resets seconds and milliseconds, so results fall on whole minutes, and on midnight
     * when precise time is off.
     */
    private fun selectedTime(): Long = Calendar.getInstance().apply {
        clear()
        set(
            yearPicker.value, monthPicker.value - 1, dayPicker.value,
            if (canShowPreciseTime) hourPicker.value else 0,
            if (canShowPreciseTime) minutePicker.value else 0
        )
    }.timeInMillis

    private fun button(context: Context, text: String, color: Int, onClick: () -> Unit) =
        TextView(context).apply {
            this.text = text
            setTextColor(color)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            gravity = Gravity.CENTER
            // Converts 16dp to pixels, truncating rather than rounding.
            val padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, resources.displayMetrics).toInt()
            setPadding(padding, padding, padding, padding)
            setOnClickListener { onClick() }
        }
}
