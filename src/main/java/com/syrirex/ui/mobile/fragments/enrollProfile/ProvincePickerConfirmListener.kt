/*
 * Confirms the province-and-city sheet: it reads both wheel positions, looks up the province name
 * and the city within that province, stores them with editRegion and closes the sheet.
 */
package com.syrirex.ui.mobile.fragments.enrollProfile

import android.view.View
import com.syrirex.R
import com.syrirex.common.amp
import com.syrirex.repo.data.model.Province
import com.aigestudio.wheelpicker.WheelPicker
import com.google.android.material.bottomsheet.BottomSheetDialog

class ProvincePickerConfirmListener(
    private val sheetView: View,
    private val dialog: BottomSheetDialog,
    private val fragment: EnrollProfileFragment,
    private val provinces: List<Province>
) : View.OnClickListener {
    override fun onClick(v: View?) {
        amp().logEvent("click ok to pick address")
        val province = provinces[sheetView.findViewById<WheelPicker>(R.id.provincePicker).currentItemPosition].name
        // The city index applies to the chosen province's own list, so province wheel 1 with city
        // wheel 0 gives provinces[1].cities[0].
        val city =
            provinces[sheetView.findViewById<WheelPicker>(R.id.provincePicker).currentItemPosition].cities[sheetView.findViewById<WheelPicker>(R.id.cityPicker).currentItemPosition]
        fragment.viewModel.editRegion(province, city)
        dialog.dismiss()
    }
}
