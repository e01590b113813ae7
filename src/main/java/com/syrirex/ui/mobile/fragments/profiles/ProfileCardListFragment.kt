/*
 * Shows the profile list screen, with one RecyclerView wired to a single adapter once the view
 * exists. After the activity is created, the fragment sets the action bar, subscribes to the view
 * model's profiles and errors, and then starts a load. Each list the view model emits is passed to
 * the adapter's profiles setter, which redraws the rows.
 */
package com.syrirex.ui.mobile.fragments.profiles

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager

import com.syrirex.R
import com.syrirex.common.handleException
import com.syrirex.common.safeObserver

import kotlinx.android.synthetic.main.fragment_profile_card_list.*

import org.koin.androidx.viewmodel.ext.android.viewModel

class ProfileCardListFragment : Fragment() {

    private val adapter = ProfileCardListAdapter()

    private val viewModel by viewModel<ProfileCardViewModel>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_profile_card_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        profileCardList.adapter = adapter
        profileCardList.layoutManager = LinearLayoutManager(context)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The cast fails if the host is not an AppCompatActivity, and the action bar may be
        // absent, hence the safe call.
        val activity = activity as AppCompatActivity
        activity.supportActionBar?.run {
            title = getString(R.string.activity_title_choose_profile)
            setDisplayHomeAsUpEnabled(true)
        }

        viewModel.profiles.observe(this, Observer {
            // A null emission is ignored, so the adapter keeps the list it already shows.
            it?.let { list -> adapter.profiles = list }
        })
        viewModel.error.observe(this, safeObserver {
            // An error is handled only while the fragment still has a context.
            context?.run { handleException(it) }
        })
        // The load is started after both observers are registered, and it runs again each time the
        // activity is created; the returned Job is not kept.
        viewModel.loadProfiles()
    }
}
