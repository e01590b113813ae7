/*
 * Lists the profiles from the shared view model in a RecyclerView and adds a menu action that
 * opens enrollment. Tapping a card calls useProfile; on success, the global LTPValue decides the
 * next step. One path pushes the tips step onto the back stack, and the other calls refresh, which
 * clears the back stack before showing the report. Observers are registered in onActivityCreated
 * against viewLifecycleOwner, so they detach when the view is destroyed. The host is locked to
 * portrait and gets a titled action bar with up navigation.
 */
package com.syrirex.ui.mobile.fragments.vt.vtSteps.steps

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.syrirex.R
import com.syrirex.common.LTPValue
import com.syrirex.repo.data.entities.Profile
import com.syrirex.ui.mobile.activities.EnrollProfileActivity
import com.syrirex.ui.mobile.activities.VTStepsWebViewActivity
import com.syrirex.ui.mobile.fragments.simpleprofiles.SimpleProfileListAdapter
import com.syrirex.ui.mobile.fragments.vt.vtSteps.VTStepsViewModel
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import timber.log.Timber

class VTStep3ChooseProfileFragment : Fragment() {

    private val viewModel: VTStepsViewModel by sharedViewModel()
    /**
     * The adapter is created with the fragment rather than the view and stays empty until the
     * profiles observer fills it.
     */
    private val adapter = SimpleProfileListAdapter()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_vtchoose_profile, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val profileList: RecyclerView = requireView().findViewById(R.id.profileList)

        // The listener is set before the adapter is attached, so every card click goes through
        // useProfile.
        adapter.onSimpleProfileCardClickListener = { profile ->
            if (viewModel.useProfile(profile)) {
                fragmentManager?.let {
                    // LTP modes 1 and 2 skip the tips step and go straight to the report
                    when (LTPValue) {
                        1, 2 -> refresh(profile)
                        else -> it.beginTransaction()
                            .replace(R.id.navHost, VTStep4TipsFragment())
                            .addToBackStack(null)
                            .commit()
                    }
                }
            }
        }
        profileList.adapter = adapter

        profileList.layoutManager = LinearLayoutManager(requireContext())

    }

    override fun onResume() {
        super.onResume()
        // This logs the names of the profiles the adapter currently holds. Before the first
        // emission from the observer there is nothing to log.
        adapter.profiles.forEach {
         Timber.d("寻找节点： ${it.name}")
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        inflater.inflate(R.menu.choose_profile_new, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The plain startActivity call gets no result back, so a cancelled enrollment has no
        // effect on this screen, unlike the step 2 fragment. Any new profile reaches the list only
        // through the profiles observer.
        return if (item.itemId == R.id.menuNewProfile) {
            startActivity(Intent(context, EnrollProfileActivity::class.java))
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        (activity as AppCompatActivity).also {
            it.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

            it.supportActionBar?.apply {
                title = getString(R.string.fragment_title_choose_profile)
                setDisplayHomeAsUpEnabled(true)
            }
        }

        // Null emissions keep the previous list in the adapter.
        viewModel.profiles.observe(viewLifecycleOwner) { profiles ->
            if (profiles != null) {
                adapter.profiles = profiles
            }
        }
        viewModel.useProfileError.observe(viewLifecycleOwner) {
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

    private fun refresh(profile: Profile) {
        fragmentManager?.apply {
            // The count is read once, and one pop is queued per entry. For example, 3 entries
            // queue three pops, which empties the stack before the replace below.
            for (i in 0 until getBackStackEntryCount()) {
                popBackStack()
            }

            // refresh is only reached for LTPValue 1 or 2, so the else branch handles 2. It stores
            // the kept result for the profile, opens its web report and then finishes the host
            // activity.
            if (LTPValue == 1) {
                // No back stack entry is added, so back from the report does not return to the
                // profile list.
                beginTransaction()
                    .replace(R.id.navHost, VTStep7ReportFragment())
                    .commit()
            }else {
                // The observer uses the fragment, not its view, as owner, and each emitted
                // recordId launches the web report.
                viewModel.generateReport()
                viewModel.recordId.observe(this@VTStep3ChooseProfileFragment) { recordId ->
                    val intent = Intent(context, VTStepsWebViewActivity::class.java)
                    intent.putExtra("url","https://web.app.example/report")
                    intent.putExtra("id", recordId)
                    // The profile id captured from the clicked card goes along with the record id.
                    intent.putExtra("profile_id", profile.id)
                    intent.putExtra("title", "视力报告")
                    startActivity(intent)
                    // Finishing the host activity ends the whole step flow after the report opens.
                    activity?.finish()
                }
            }
        }
    }

}
