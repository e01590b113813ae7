/*
 * Three astigmatism grades, each with a default Float value and a label from string resources.
 */
package com.syrirex.repo.data.model

import android.content.Context
import com.syrirex.R

enum class AEyeAstigmatism(val defaultValue: Float) {
    LOW(1f),
    MIDDLE(2.5f),
    HIGH(4f);

    /**
     * Because the when is exhaustive, a new constant without a label fails to compile.
     */
    fun description(context: Context) = context.getString(when (this) {
        LOW -> R.string.astigmatism_low
        MIDDLE -> R.string.astigmatism_middle
        HIGH -> R.string.astigmatism_high
    })
}
