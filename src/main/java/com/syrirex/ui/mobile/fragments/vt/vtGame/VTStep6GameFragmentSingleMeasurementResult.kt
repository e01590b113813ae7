/*
 * Shows the outcome of one level check by making the control text and level picture visible, then
 * filling them with a correct or wrong label and the matching icon.
 */
package com.syrirex.ui.mobile.fragments.vt.vtGame

import android.view.View
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatTextView
import com.syrirex.R
import com.syrirex.repo.data.model.AEyeLevel

internal fun VTStep6GameFragment.showSingleMeasurementResult(correct: Boolean, level: AEyeLevel) {
    // Every view!! here throws if the fragment's view is gone, so this must only run while the
    // view exists.
    view!!.findViewById<AppCompatTextView>(R.id.controlText).visibility = View.VISIBLE
    view!!.findViewById<ImageView>(R.id.currentCheckedLevelPic).visibility = View.VISIBLE

    if (correct) {
        // The displayed level is the enum ordinal plus one, so ordinal 2 is shown as level 3.
        view!!.findViewById<AppCompatTextView>(R.id.controlText).text = "第${level.ordinal + 1}级：正确"
        view!!.findViewById<ImageView>(R.id.currentCheckedLevelPic).setImageResource(
            R.mipmap.gesture_tutorial_correct
        )
    } else {
        view!!.findViewById<AppCompatTextView>(R.id.controlText).text = "第${level.ordinal + 1}级：错误"
        view!!.findViewById<ImageView>(R.id.currentCheckedLevelPic).setImageResource(
            R.mipmap.gesture_tutorial_wrong
        )
    }
}
