package com.syrirex.ui.view

import android.content.Context
import android.util.AttributeSet
import com.syrirex.common.MTMode
import com.syrirex.repo.data.EDirection
import com.syrirex.repo.data.model.AEyeLevel

/**
 * Tablet version of [AEyeVisionTestView]: [show] takes the letter height at 5 m and halves it
 * for the 2.5 m mode.
 */
class AEyeVisionTestPadView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AEyeVisionTestView(context, attrs, defStyleAttr) {

    fun show(mode: MTMode, level: AEyeLevel, count: Int, inchSize: Float, directions: List<List<EDirection>>) {
        show(level, count, if (mode == MTMode._2_5M) inchSize / 2f else inchSize, directions)
    }
}
