package com.syrirex.ui.mobile.fragments.vt.vtGame

internal class VTStep6GameFragmentPlayAnimatorForSuccess5(private val onFinished: (success: Boolean) -> Unit) : Function0<Unit> {
    /**
     * Always signals success when the animation ends; never reports false.
     */
    override fun invoke() {
        onFinished(true)
    }
}
