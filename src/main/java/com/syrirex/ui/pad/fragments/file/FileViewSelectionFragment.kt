/*
 * Lists profiles in the same two-column card grid and lets the user open one in FileViewActivity,
 * with no upload or creation step. It reuses the select-file layout, sets the title text and shows
 * the back button, which passes the press to the host activity. Profiles are requested through
 * getProfiles when the activity is created and through loadProfiles on each resume, and both feed
 * the same profiles observer.
 */
package com.syrirex.ui.pad.fragments.file

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

import com.syrirex.R
import com.syrirex.common.amp
import com.syrirex.common.busLogoCaChe
import com.syrirex.common.handleException
import com.syrirex.common.safeObserver
import com.syrirex.ui.pad.activitys.FileViewActivity
import com.android.tu.loadingdialog.LoadingDailog
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

import org.koin.androidx.viewmodel.ext.android.viewModel

class FileViewSelectionFragment : Fragment() {
    companion object {
        fun create(): Fragment = FileViewSelectionFragment()
    }

    private val adapter = ProfileCardListPadAdapter(false)
    private val viewModel: ProfileCardViewPadModel by viewModel()
    var dialog: LoadingDailog? = null
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_pad_select_file, container, false)

    override fun onResume() {
        super.onResume()
        viewModel.loadProfiles()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<RecyclerView>(R.id.simpleProfileCardList).adapter = adapter
        requireView().findViewById<RecyclerView>(R.id.simpleProfileCardList).layoutManager =
            StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
        // The layout is shared with FileSelectionFragment, so the title text and the back button's
        // visibility are set here.
        requireView().findViewById<TextView>(R.id.textView64).text = "选择档案"
        requireView().findViewById<AppCompatImageView>(R.id.back).visibility = View.VISIBLE

        requireView().findViewById<AppCompatImageView>(R.id.back).setOnClickListener {
            amp().logEvent("click back")
            activity?.onBackPressed()
        }
        // Sends only the tapped profile's id under "profile id"; this fragment and its activity
        // stay in place underneath.
        adapter.onProfileCardClickListener = {
            amp().logEvent("click go to view file details")
            startActivity(
                Intent(
                    requireContext(),
                    FileViewActivity::class.java
                ).apply {
                    putExtra("profile id", it.id)
                })
        }
        Glide.with(requireView().findViewById<AppCompatImageView>(R.id.busLogo)).load(busLogoCaChe)
            .apply(RequestOptions().placeholder(R.mipmap.image_logo_shouye_nomal))
            .into(requireView().findViewById<AppCompatImageView>(R.id.busLogo))
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Unlike FileSelectionFragment, the whole list reaches the adapter untrimmed; a null or
        // empty list leaves the cards already shown unchanged.
        viewModel.profiles.observe(this, Observer {
            it?.let { if (it.isNotEmpty()) adapter.profiles = it.toTypedArray() }
        })
        // Errors reach handleException only while a context is attached.
        viewModel.error.observe(this, safeObserver {
            context?.let { context -> context.handleException(it) }
        })
        // Initial fetch; onResume then calls loadProfiles each time the fragment returns to the
        // foreground.
        viewModel.getProfiles()
    }

    override fun onStop() {
        super.onStop()
    }
}
