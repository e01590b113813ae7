/*
 * Runs the fragment's work callback on each click, or does nothing when work is null.
 */
package com.syrirex.ui.mobile.fragments.vt.vtGame

import android.view.View

class RetryClickListener(private val fragment: VTStep6GameFragment):
    View.OnClickListener {
    override fun onClick(view: View?) {
        fragment.work?.let { it() }
    }
}
