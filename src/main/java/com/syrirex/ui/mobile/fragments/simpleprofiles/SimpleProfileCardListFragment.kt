/*
 * Shows the stored profiles as a vertical list of cards, and tapping a card opens that profile's
 * latest report. The view model's profiles LiveData feeds the adapter, which redraws its rows on
 * each update. The fragment sets the action bar and wires up the list once the host activity
 * exists.
 */
package com.syrirex.ui.mobile.fragments.simpleprofiles

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.syrirex.R
import com.syrirex.common.safeObserver
import com.syrirex.ui.mobile.activities.CheckLatestProfileReportActivity
import org.koin.androidx.viewmodel.ext.android.viewModel

class SimpleProfileCardListFragment : Fragment() {

    private val adapter = SimpleProfileListAdapter()
    private val viewModel: SimpleProfileListViewModel by viewModel()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_simple_profile_card_list, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The host must be an AppCompatActivity or this cast throws; the title and Up arrow are
        // set only when the activity has a support action bar.
        val appCompatActivity = activity as AppCompatActivity
        val actionbar = appCompatActivity.supportActionBar
        actionbar?.apply {
            title = getString(R.string.activity_title_choose_profile)
            setDisplayHomeAsUpEnabled(true)
        }

        viewModel.profiles.observe(this, safeObserver { profiles ->
            adapter. profiles = profiles
        })
        // This is set before the adapter is attached because each view holder copies the listener
        // when it is created, and later changes do not reach existing holders.
        adapter.onSimpleProfileCardClickListener = {
            CheckLatestProfileReportActivity.showProfileDetails(context!!, it.id)
        }
        // onActivityCreated runs after onCreateView, so view is the layout inflated there.
        view!!.findViewById<RecyclerView>(R.id.simpleProfileCardList).adapter = adapter
        view!!.findViewById<RecyclerView>(R.id.simpleProfileCardList).layoutManager =
            LinearLayoutManager(context)
    }

}
