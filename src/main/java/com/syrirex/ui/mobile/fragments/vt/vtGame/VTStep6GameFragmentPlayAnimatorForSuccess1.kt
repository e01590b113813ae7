package com.syrirex.ui.mobile.fragments.vt.vtGame

internal class VTStep6GameFragmentPlayAnimatorForSuccess1(private val onFinished: (success: Boolean) -> Unit) : Function0<Unit> {
    /**
     * Reports the animation as finished successfully; never passes false.
     */
    override fun invoke() {
        onFinished(true)
    }
}
