/*
 * Keeps the city wheel in step with the province wheel by swapping in the selected province's
 * cities on each change.
 */
package com.syrirex.ui.mobile.fragments.enrollProfile

import android.view.View
import com.syrirex.R
import com.syrirex.repo.data.model.Province
import com.aigestudio.wheelpicker.WheelPicker
import com.google.android.material.bottomsheet.BottomSheetDialog

class ProvincePickerSelectionListener(
    private val sheetView: View,
    private val dialog: BottomSheetDialog,
    private val fragment: EnrollProfileFragment,
    private val provinces: List<Province>
) : WheelPicker.OnItemSelectedListener {
    override fun onItemSelected(picker: WheelPicker?, data: Any?, position: Int) {
        sheetView.findViewById<WheelPicker>(R.id.cityPicker).data = provinces[position].cities
        // Resetting to 0 keeps the city index valid when the new province has fewer cities than
        // the previous one.
        sheetView.findViewById<WheelPicker>(R.id.cityPicker).selectedItemPosition = 0
    }
}
