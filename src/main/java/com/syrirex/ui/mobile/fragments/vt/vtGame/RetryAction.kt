package com.syrirex.ui.mobile.fragments.vt.vtGame

import com.google.android.material.snackbar.Snackbar
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

class RetryAction(
    private val fragment: VTStep6GameFragment
) : () -> Unit {
    override fun invoke() {
        // Bound to the fragment's view, so the retry is cancelled when the view is gone.
        fragment.viewLifecycleOwner.lifecycleScope.launch {
            // Exits without restarting when retry is null; the restart runs only after retry
            // returns.
            fragment.retry?.let { f -> f() } ?: return@launch
            fragment.apply {
                // Re-run the fragment setup so the test starts over
                viewModel.interruptVoice()
                onActivityCreated(null)
                onViewCreated(requireView(), null)
                Snackbar.make(requireView(),
                    "上传成功",
                    Snackbar.LENGTH_LONG
                ).show()
            }
        }
    }
}
