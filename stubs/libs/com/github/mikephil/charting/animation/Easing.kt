// Stand-in for MPAndroidChart's Easing (3.0.x API): only the easing options the app passes.
package com.github.mikephil.charting.animation

object Easing {
    enum class EasingOption { Linear, EaseInQuad, EaseOutQuad, EaseInOutQuad }
}
