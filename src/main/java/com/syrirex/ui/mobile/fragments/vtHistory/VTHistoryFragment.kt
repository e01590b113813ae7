/*
 * Shows one profile's vision test history as a paged list. The profile id is read in onCreate and
 * the RecyclerView is wired to the adapter in onViewCreated. onActivityCreated then sets the
 * action bar, subscribes to the view model's history and asks it to load that profile. Each
 * non-null list either flips the switcher to the empty view, or flips it away and is handed to the
 * adapter.
 */
package com.syrirex.ui.mobile.fragments.vtHistory

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ViewSwitcher
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.syrirex.R
import org.koin.androidx.viewmodel.ext.android.viewModel

class VTHistoryFragment : Fragment() {
    companion object {
        /**
         * Argument key under which callers pass the profile id as a Long.
         */
        const val IN_PROFILE_ID = "profile id"
    }

    private val viewModel: VTHistoryViewModel by viewModel()
    /**
     * Stays -1 only when the fragment has no arguments at all; a Bundle lacking the key yields 0
     * instead.
     */
    private var profileId = -1L
    private val adapter = VTHistoryListAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        profileId = arguments?.getLong(IN_PROFILE_ID) ?: -1
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.vthistory_fragment, container, false)

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        with(activity as AppCompatActivity) {
            supportActionBar?.apply {
                title = getString(R.string.fragment_title_vthistory)
                setDisplayHomeAsUpEnabled(true)
            }
        }

        viewModel.history.observe(this, Observer { vision ->
            vision?.let {
                if (it.isEmpty()) {
                    showEmpty()
                } else {
                    showContent()
                    adapter.submitList(it)
                }
            }
        })
        viewModel.loadHistory(profileId)

    }

    private fun showEmpty() {
        // ViewSwitcher.showNext toggles between its two children, so it is called only while the
        // empty view is the hidden one; repeated empty results leave it showing.
        if (view?.findViewById<ViewSwitcher>(R.id.switcher) != null) {
            if (requireView().findViewById<ViewSwitcher>(R.id.switcher).nextView.id == R.id.emptyView)
                requireView().findViewById<ViewSwitcher>(R.id.switcher).showNext()
        }
    }

    private fun showContent() {
        if (view?.findViewById<ViewSwitcher>(R.id.switcher) != null) {
            // Same guard as showEmpty, keyed on the child with id circularProgressBar.
            if (requireView().findViewById<ViewSwitcher>(R.id.switcher).nextView.id == R.id.circularProgressBar)
                requireView().findViewById<ViewSwitcher>(R.id.switcher).showNext()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<RecyclerView>(R.id.historyList).adapter = adapter
        requireView().findViewById<RecyclerView>(R.id.historyList).layoutManager =
            LinearLayoutManager(context)
    }
}
