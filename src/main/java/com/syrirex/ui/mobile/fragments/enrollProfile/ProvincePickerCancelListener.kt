/*
 * Closes the province-and-city sheet on cancel after logging the tap, leaving the region as it was
 * because editRegion is not called.
 */
package com.syrirex.ui.mobile.fragments.enrollProfile

import android.view.View
import com.syrirex.common.amp
import com.syrirex.repo.data.model.Province
import com.google.android.material.bottomsheet.BottomSheetDialog

class ProvincePickerCancelListener(
    private val dialog: BottomSheetDialog,
    private val fragment: EnrollProfileFragment,
    private val provinces: List<Province>
) : View.OnClickListener {
    override fun onClick(v: View?) {
        amp().logEvent("click cancel to dismiss address picker")
        dialog.dismiss()
    }
}
