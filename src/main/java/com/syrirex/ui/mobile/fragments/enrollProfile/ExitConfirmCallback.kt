/*
 * Handles leaving the enroll-profile screen: when needToConfirm is true it shows a dialog warning
 * that unsaved edits will be lost, otherwise it goes back at once.
 */
package com.syrirex.ui.mobile.fragments.enrollProfile

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog

class ExitConfirmCallback(
    private val fragment: EnrollProfileFragment
) : (Boolean) -> Unit {
    override fun invoke(needToConfirm: Boolean) {
        if (needToConfirm) {
            AlertDialog.Builder(fragment.context!!)
                .setMessage("现在退出，您编辑的数据将不会保存，是否退出？")
                .setPositiveButton(android.R.string.ok, object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface, which: Int) {
                        // OK goes back through the activity's back press; if the fragment has no
                        // activity, nothing navigates and the dialog simply closes.
                        fragment.activity?.onBackPressed()
                        dialog.dismiss()
                    }
                })
                .setNegativeButton(
                    android.R.string.cancel,
                    object : DialogInterface.OnClickListener {
                        // Cancel only closes the dialog and stays on the screen.
                        override fun onClick(dialog: DialogInterface, which: Int) {
                            dialog.dismiss()
                        }
                    }
                )
                .show()
        } else {
            fragment.activity?.onBackPressed()
        }
    }

}
