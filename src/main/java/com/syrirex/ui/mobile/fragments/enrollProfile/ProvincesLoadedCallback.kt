/*
 * Once provinces are loaded, binds the address row so that a tap logs the event and opens the
 * address picker with that list; each call replaces the earlier click listener.
 */
package com.syrirex.ui.mobile.fragments.enrollProfile

import android.view.View
import com.syrirex.R
import com.syrirex.common.amp
import com.syrirex.repo.data.model.Province
import com.syrirex.ui.view.AEyeItemView

class ProvincesLoadedCallback(
    private val fragment: EnrollProfileFragment
) : (List<Province>) -> Unit {
    override fun invoke(list: List<Province>) {
        fragment.view!!.findViewById<AEyeItemView>(R.id.addressItem).setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(v: View?) {
                    amp().logEvent("click address")
                    fragment.pickAddress(list)
                }
            }
        )
    }

}
