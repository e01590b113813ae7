/*
 * Opens the birthday picker on click after logging the tap, and passes the chosen value to the
 * view model's editBirthday.
 */
package com.syrirex.ui.mobile.fragments.enrollProfile

import android.view.View
import com.syrirex.common.amp
import com.syrirex.ui.view.ProfileBirthdayPicker

class BirthdayClickListener(
    private val fragment: EnrollProfileFragment
) : View.OnClickListener {
    override fun onClick(v: View?) {
        amp().logEvent("click birthday")
        ProfileBirthdayPicker(fragment.context!!, {
            fragment.viewModel.editBirthday(it)
        }).show()
    }
}
