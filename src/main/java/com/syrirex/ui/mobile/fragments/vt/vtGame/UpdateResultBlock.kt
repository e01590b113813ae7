/*
 * Calls generateReportBlock on the IO dispatcher and returns its result; on any failure it shows
 * an indefinite Snackbar whose OK action runs RetryClickListener, then returns null.
 */
package com.syrirex.ui.mobile.fragments.vt.vtGame

import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun VTStep6GameFragment.updateResultBlock() =
    kotlin.runCatching {
        withContext(Dispatchers.IO) {
            generateReportBlock()
        }
    }.onFailure {
        // Wrapped again because requireView throws when the fragment's view is already gone.
        kotlin.runCatching {
            Snackbar
                .make(requireView(),
                    "上传失败，请重试",
                    Snackbar.LENGTH_INDEFINITE
                )
                .setAction(android.R.string.ok, RetryClickListener(this))
                .show()
        }
    }.getOrNull()
