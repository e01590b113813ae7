package com.syrirex.common

import android.animation.TypeEvaluator
import android.graphics.RectF

/**
 * Moves each edge of a rectangle from the start to the end value.
 */
class RectFEvaluator : TypeEvaluator<RectF> {
    override fun evaluate(fraction: Float, startValue: RectF, endValue: RectF) = RectF(
        startValue.left + (endValue.left - startValue.left) * fraction,
        startValue.top + (endValue.top - startValue.top) * fraction,
        startValue.right + (endValue.right - startValue.right) * fraction,
        startValue.bottom + (endValue.bottom - startValue.bottom) * fraction
    )
}
