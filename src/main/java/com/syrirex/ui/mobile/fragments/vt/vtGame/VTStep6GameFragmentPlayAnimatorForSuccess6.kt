package com.syrirex.ui.mobile.fragments.vt.vtGame

internal class VTStep6GameFragmentPlayAnimatorForSuccess6(private val onFinished: (success: Boolean) -> Unit) : Function0<Unit> {
    /**
     * Completion here always counts as success; false is never passed.
     */
    override fun invoke() {
        onFinished(true)
    }
}
