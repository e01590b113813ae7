/*
 * Lists the profiles that ProfileViewModel loads, or shows two sample images when there are none.
 * onCreate subscribes to vm.profiles and starts the first load, and each update switches between
 * the list and the samples and sets the toolbar title to match. The list is reloaded when
 * EnrollProfileActivity returns RESULT_OK for request code 0, and each time the fragment is shown
 * after being hidden. Tapping a sample image opens SampleReportActivity with an "in_sample" extra
 * of 1 or 2.
 */
package com.syrirex.ui.mobile.fragments.profile

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.syrirex.R
import com.syrirex.ui.mobile.activities.EnrollProfileActivity
import com.syrirex.ui.mobile.activities.SampleReportActivity
import com.syrirex.ui.mobile.fragments.profiles.ProfileCardListAdapter

import org.koin.androidx.viewmodel.ext.android.viewModel

import timber.log.Timber

class ProfileFragment : Fragment() {
    /**
     * Resolved lazily through Koin on first access, which here happens in onCreate.
     */
    private val vm: ProfileViewModel by viewModel()
    /**
     * Created with the fragment so the observer in onCreate can assign to it; onViewCreated
     * attaches it to the RecyclerView.
     */
    private val profileAdapter = ProfileCardListAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // LiveData delivers only while the fragment is at least STARTED, which comes after
        // onViewCreated, so the views looked up here already exist.
        vm.profiles.observe(this, Observer {
            // Only the non-empty branch assigns profiles to the adapter, so an empty result leaves
            // the adapter holding its previous rows behind the hidden list.
            if (it.isEmpty()) {
                requireView().findViewById<RecyclerView>(R.id.vProfileList)
                    .visibility = View.GONE
                requireView().findViewById<AppCompatImageView>(R.id.vSample1)
                    .visibility = View.VISIBLE
                requireView().findViewById<AppCompatImageView>(R.id.vSample2)
                    .visibility = View.VISIBLE
                requireView().findViewById<Toolbar>(R.id.toolbar).title =
                    "示例"
            } else {
                requireView().findViewById<Toolbar>(R.id.toolbar).title =
                    "视力档案"
                requireView().findViewById<RecyclerView>(R.id.vProfileList)
                    .visibility = View.VISIBLE
                requireView().findViewById<AppCompatImageView>(R.id.vSample1)
                    .visibility = View.GONE
                requireView().findViewById<AppCompatImageView>(R.id.vSample2)
                    .visibility = View.GONE
                profileAdapter.profiles = it
            }
            // Logs each profile name at debug level through Timber.
            it.forEach { profile -> Timber.d("查找节点：${profile.name}") }
        })
        // Starts the fetch before the view exists; the result reaches the screen only through the
        // observer above.
        vm.loadData()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_profile, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<RecyclerView>(R.id.vProfileList).apply {
            layoutManager = LinearLayoutManager(this@ProfileFragment.context)
            adapter = profileAdapter
        }
        requireView().findViewById<AppCompatImageView>(R.id.vSample1)
            .setOnClickListener {
                startActivity(
                    Intent(
                        context,
                        SampleReportActivity::class.java
                    ).apply {
                        // vSample1 passes 1 under "in_sample", and vSample2 below passes 2.
                        putExtra("in_sample", 1)
                    }
                )
            }
        requireView().findViewById<AppCompatImageView>(R.id.vSample2)
            .setOnClickListener {
                startActivity(
                    Intent(
                        context,
                        SampleReportActivity::class.java
                    ).apply {
                        putExtra("in_sample", 2)
                    }
                )
            }
        requireView().findViewById<Toolbar>(R.id.toolbar).apply {
            inflateMenu(R.menu.home_tab_profile_new)
        }
        requireView().findViewById<Toolbar>(R.id.toolbar).setOnMenuItemClickListener {
            when (it.itemId) {
                R.id.menuNewProfile -> {
                    // Request code 0 is the value onActivityResult checks to decide whether to
                    // reload.
                    startActivityForResult(
                        Intent(context, EnrollProfileActivity::class.java),
                        0
                    )
                }
            }
            // Returning true marks every menu click as handled, including ids other than
            // menuNewProfile.
            true
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A cancelled enrollment, or any other request code, leaves the list as it is.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK)
            vm.loadData()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Reloads each time the fragment is shown again after being hidden.
        if (!hidden)
            vm.loadData()
    }
}
