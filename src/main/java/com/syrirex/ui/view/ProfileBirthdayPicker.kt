/*
 * Wraps a date picker limited to the range from 1980-01-01 up to the moment of construction, and
 * hands each chosen timestamp to the callback as a formatted string. The picker is built and
 * configured once in init, and show opens it preset to the end of that range.
 */
package com.syrirex.ui.view

import android.content.Context
import com.syrirex.ui.view.datepicker.CustomDatePicker
import com.syrirex.ui.view.datepicker.DateFormatUtils

class ProfileBirthdayPicker(
    context: Context,
    onPickedBirthday: (birthday: String) -> Unit
) {

    private val mDatePicker: CustomDatePicker
    private val beginTimestamp: Long by lazy {
        DateFormatUtils.str2Long("1980-01-01", false)
    }
    /**
     * Init reads this lazy value first, so it holds construction time, and later show calls reuse
     * that same instant.
     */
    private val endTimestamp: Long by lazy { System.currentTimeMillis() }

    init {
        mDatePicker = CustomDatePicker(
            context,
            object : CustomDatePicker.Callback {
                override fun onTimeSelected(timestamp: Long) {
                    onPickedBirthday(DateFormatUtils.long2Str(timestamp, false))
                }
            },
            beginTimestamp,
            endTimestamp
        )
        mDatePicker.setCancelable(false)
        mDatePicker.setCanShowPreciseTime(false)
        mDatePicker.setScrollLoop(false)
        mDatePicker.setCanShowAnim(false)
    }

    fun show() {
        mDatePicker.show(DateFormatUtils.long2Str(endTimestamp, false))
    }
}
