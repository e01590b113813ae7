/*
 * Closes the bottom-sheet picker on cancel after logging the tap; unlike the confirm listener it
 * never calls success, so no selection is delivered.
 */
package com.syrirex.ui.mobile.fragments.enrollProfile

import android.view.View
import com.syrirex.common.amp
import com.google.android.material.bottomsheet.BottomSheetDialog

class EnrollProfilePickerCancelListener(
    private val dialog: BottomSheetDialog,
    private val fragment: EnrollProfileFragment,
    private val data: List<Any?>,
    private val success: (Int) -> Unit
) : View.OnClickListener {
    override fun onClick(v: View) {
        amp().logEvent("click cancel to dismiss picker")
        dialog.dismiss()
    }
}
