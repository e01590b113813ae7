/*
 * Lists five vision grades and maps each one to a label from Android string resources.
 */
package com.lorretec.api.model

import android.content.Context

import com.lorretec.api.R

enum class ApiVision {
    NORMAL,
    L_LOW,
    M_LOW,
    H_LOW,
    XH_LOW;


    /**
     * The when covers every constant and has no else branch, so adding a constant will not compile
     * until it is given its own string resource here.
     */
    fun toString(context: Context): String {
        return when(this){
            NORMAL -> context.getString(R.string.vision_normal)
            L_LOW -> context.getString(R.string.vision_l_low)
            M_LOW -> context.getString(R.string.vision_m_low)
            H_LOW -> context.getString(R.string.vision_h_low)
            XH_LOW -> context.getString(R.string.vision_xh_low)
        }
    }
}
