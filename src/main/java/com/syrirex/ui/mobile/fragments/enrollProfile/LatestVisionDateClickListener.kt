package com.syrirex.ui.mobile.fragments.enrollProfile

import android.app.DatePickerDialog
import android.view.View
import com.syrirex.R
import com.syrirex.common.amp
import com.syrirex.ui.view.AEyeItemView
import timber.log.Timber
import java.util.Calendar
import java.util.Date

class LatestVisionDateClickListener(
    private val fragment: EnrollProfileFragment
) : View.OnClickListener {
    override fun onClick(v: View?) {
        amp().logEvent("click latest vision date")
        val c = Calendar.getInstance().apply {
            time = Date()
        }

        // The year is read before c is moved back ten years below.
        val year = c.get(Calendar.YEAR)
        // The listener's month is zero-based, hence m + 1; the text is not zero-padded, so month
        // 2, day 5 gives "-3-5". The picker opens on today.
        val datePicker = DatePickerDialog(
            fragment.context!!,
            DatePickerDialog.OnDateSetListener { _, y, m, d ->
                fragment.view!!.findViewById<AEyeItemView>(R.id.latestVTDateItem).setValue("$y-${m + 1}-$d")
                fragment.viewModel.editLatestVTDate("$y-${m + 1}-$d")
                Timber.d("latest vision test date edited")
            },
            c.get(Calendar.YEAR),
            c.get(Calendar.MONTH),
            c.get(Calendar.DAY_OF_MONTH)
        )
        // Selectable range: the last ten years up to today
        c.set(Calendar.YEAR, year - 10)
        // c is now today with only the year moved back, so the earliest pick is this day ten years
        // ago; maxDate excludes future days.
        datePicker.datePicker.minDate = c.timeInMillis
        datePicker.datePicker.maxDate = Date().time
        datePicker.show()
    }

}
