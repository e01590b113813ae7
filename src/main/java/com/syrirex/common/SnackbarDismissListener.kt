package com.syrirex.common

import android.view.View
import com.google.android.material.snackbar.Snackbar

/**
 * A dismiss listener for Snackbar that closes a given snackbar.
 *
 * @param snackBar The snackbar to close.
 */
private class SnackbarDismissListener(private val snackBar: Snackbar) : View.OnClickListener  {
    /**
     * Dismisses the bound snackbar whatever view was clicked, including null.
     */
    override fun onClick(v: View?) { snackBar.dismiss() }
}
