/*
 * Confirms a single-wheel bottom-sheet picker: it logs the item at the wheel's current position,
 * passes that position to success, then dismisses the sheet.
 */
package com.syrirex.ui.mobile.fragments.enrollProfile

import android.view.View
import com.syrirex.R
import com.syrirex.common.amp
import com.aigestudio.wheelpicker.WheelPicker
import com.google.android.material.bottomsheet.BottomSheetDialog
import org.json.JSONObject

class EnrollProfilePickerConfirmListener(
    private val sheetView: View,
    private val dialog: BottomSheetDialog,
    private val fragment: EnrollProfileFragment,
    private val data: List<Any?>,
    private val success: (Int) -> Unit
) : View.OnClickListener {
    override fun onClick(v: View) {
        amp().logEvent("click ok to pick value", JSONObject().apply {
            // data must be indexed like the wheel's items; position 2 logs data[2] as text and
            // then success receives 2.
            put("value", data[sheetView.findViewById<WheelPicker>(R.id.wheelPicker).currentItemPosition].toString())
        })
        success(sheetView.findViewById<WheelPicker>(R.id.wheelPicker).currentItemPosition)
        dialog.dismiss()
    }
}
