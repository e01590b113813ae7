/*
 * Launches profile enrollment as soon as the fragment attaches, and backs out of the step if
 * enrollment does not return RESULT_OK. It also watches the shared view model's profile list and
 * tries the first profile with useProfile; on success it replaces the navHost content with the
 * tips step. Non-null error messages from the view model are shown in an OK-only dialog.
 */
package com.syrirex.ui.mobile.fragments.vt.vtSteps.steps

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.syrirex.R
import com.syrirex.ui.mobile.activities.EnrollProfileActivity
import com.syrirex.ui.mobile.fragments.vt.vtSteps.VTStepsViewModel
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import timber.log.Timber

class VTStep2CreateNewProfileFragment : Fragment() {

    private val viewModel: VTStepsViewModel by sharedViewModel()

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Starting from onAttach opens enrollment before this fragment has a view, and request
        // code 0 is the one onActivityResult checks.
        startActivityForResult(
            Intent(context, EnrollProfileActivity::class.java),
            0
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewModel.profiles.observe(this) { profiles ->
            if (!profiles.isNullOrEmpty()) {
                // Only the first profile is tried, and a false result from useProfile means no
                // navigation happens here.
                if (viewModel.useProfile(profiles.first())) {
                    // Without addToBackStack, pressing back on the tips step does not return to
                    // this fragment.
                    fragmentManager?.beginTransaction()
                        ?.replace(R.id.navHost, VTStep4TipsFragment())
                        ?.commit()
                }
            }
        }
        viewModel.useProfileError.observe(this) {
            // Null values are ignored, and each non-null message opens a new dialog.
            if (it != null) {
                AlertDialog.Builder(requireContext())
                    .setMessage(it)
                    .setPositiveButton(android.R.string.ok) { dialog, _ ->
                        dialog.dismiss()
                    }
                    .show()
            }
        }

    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        when (requestCode) {
            0 -> {
                // Any result other than RESULT_OK, such as a cancel, leaves the step through the
                // host's back handling. A successful result does nothing here and leaves
                // navigation to the profiles observer.
                if (resultCode != Activity.RESULT_OK) {
                    activity?.onBackPressed()
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        Timber.d("onresume")
    }

}
