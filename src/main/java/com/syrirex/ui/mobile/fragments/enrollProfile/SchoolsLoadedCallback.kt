/*
 * Binds the school row according to the loaded school list: with an empty list, taps log and show
 * a loading toast; with a non-empty list, taps open the school picker with that list.
 */
package com.syrirex.ui.mobile.fragments.enrollProfile

import android.view.View
import com.syrirex.R
import com.syrirex.common.amp
import com.syrirex.common.toast
import com.syrirex.ui.view.AEyeItemView

class SchoolsLoadedCallback(
    private val fragment: EnrollProfileFragment
) : (List<String>) -> Unit {
    override fun invoke(list: List<String>) {
        if (list.isEmpty()) {
            // A later call with a non-empty list replaces this handler, since setOnClickListener
            // keeps only the last listener.
            fragment.view!!.findViewById<AEyeItemView>(R.id.schoolItem).setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        amp().logEvent("click school when loading")
                        fragment.context?.toast("正在加载数据，请稍后")
                    }
                }
            )
        } else {
            fragment.view!!.findViewById<AEyeItemView>(R.id.schoolItem).setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        amp().logEvent("click school")
                        fragment.pickSchool(list)
                    }
                }
            )
        }
    }

}
