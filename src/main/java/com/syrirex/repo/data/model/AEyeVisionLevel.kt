/*
 * Five grades of vision loss, each owning an inclusive integer range. The file gives a label for
 * each grade and a companion lookup that maps a score to its grade.
 */
package com.syrirex.repo.data.model

import android.content.Context
import com.syrirex.R

enum class AEyeVisionLevel(val range: IntRange) {
    HEALTHY(IntRange(89, 99)),
    LOW_LOSSES(IntRange(75, 89)),
    LITTLE_LOSSES(IntRange(50, 75)),
    HIGH_LOSSES(IntRange(25, 50)),
    BAD_LOSSES(IntRange(0, 25));

    fun toString(context: Context) = context.getString(when (this) {
        HEALTHY -> R.string.vision_level_healthy
        LOW_LOSSES -> R.string.vision_level_low_losses
        LITTLE_LOSSES -> R.string.vision_level_little_losses
        HIGH_LOSSES -> R.string.vision_level_high_losses
        BAD_LOSSES -> R.string.vision_level_bad_loses
    })

    companion object {
        @Throws(IllegalArgumentException::class)
        fun get(value: Int) =
                when {
                    HEALTHY.range.contains(value) -> HEALTHY
                    LOW_LOSSES.range.contains(value) -> LOW_LOSSES
                    LITTLE_LOSSES.range.contains(value) -> LITTLE_LOSSES
                    HIGH_LOSSES.range.contains(value) -> HIGH_LOSSES
                    BAD_LOSSES.range.contains(value) -> BAD_LOSSES
                    else -> throw IllegalArgumentException("Wrong Vision Value")
                }
    }
}
