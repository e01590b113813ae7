/*
 * Shows the user's profiles as a two-column card grid and turns a card tap into a report upload
 * for the given left and right vision values. The view model is asked for profiles on resume and
 * whenever the fragment is shown again, and the profiles observer trims the list before giving it
 * to the adapter. Tapping a card shows a loading dialog and calls generateReport. When recordId
 * then emits, the dialog is closed, FileViewActivity is started with that id and the host activity
 * finishes. The adapter's other click opens CreateFileFragment in navHost with a back-stack entry.
 */
package com.syrirex.ui.pad.fragments.file

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

import com.syrirex.R
import com.syrirex.common.amp
import com.syrirex.common.bleLoading
import com.syrirex.common.busLogoCaChe
import com.syrirex.common.handleException
import com.syrirex.common.safeObserver
import com.syrirex.repo.data.entities.Profile
import com.syrirex.ui.pad.activitys.FileViewActivity
import com.android.tu.loadingdialog.LoadingDailog
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

import java.util.Date

import org.koin.androidx.viewmodel.ext.android.viewModel

class FileSelectionFragment(leftVision: Float, rightVision: Float) : Fragment() {
    // The system makes the fragment again through the no-argument constructor and gives back its
    // arguments, so both values are kept there.
    constructor() : this(0f, 0f)
    init { arguments = bundleOf("left_vision" to leftVision, "right_vision" to rightVision) }
    /**
     * Read on every access, so a fragment rebuilt by the system sees the values it was created
     * with; the no-argument path gives 0f for both.
     */
    val leftVision get() = requireArguments().getFloat("left_vision")
    val rightVision get() = requireArguments().getFloat("right_vision")

    companion object {
        fun create(leftVision: Float, rightVision: Float): Fragment =
            FileSelectionFragment(leftVision, rightVision)

        // Passes 0f for both values, the same as the no-argument constructor.
        fun create(): Fragment =
            FileSelectionFragment(0f, 0f)
    }
    private val adapter = ProfileCardListPadAdapter(true)
    private val viewModel: ProfileCardViewPadModel by viewModel()
    /**
     * Replaced by a fresh dialog on each card tap; the recordId observer uses it both as the sign
     * that an upload started here and as the source of the context for the next activity.
     */
    var dialog: LoadingDailog? = null
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_pad_select_file, container, false)

    override fun onResume() {
        super.onResume()
        viewModel.getProfiles()
    }

    /**
     * Show and hide transactions don't call onResume, so the list is refreshed here when the
     * fragment becomes visible again.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        if (!hidden) {
            viewModel.getProfiles()
        }
        super.onHiddenChanged(hidden)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<RecyclerView>(R.id.simpleProfileCardList).adapter = adapter
        requireView().findViewById<RecyclerView>(R.id.simpleProfileCardList).layoutManager =
            StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)

        // Each tap shows a new dialog, then asks the view model for a report on the tapped
        // profile's id with this fragment's vision values; the outcome arrives through recordId or
        // error.
        adapter.onProfileCardClickListener = {
            amp().logEvent("click start upload data")
            dialog = bleLoading("正在上传数据...").create()
            if (dialog != null && !dialog!!.isShowing) {
                dialog!!.show()
            }
            viewModel.generateReport(it.id, leftVision, rightVision)
        }
        // Replaces this fragment in navHost and adds the transaction to the back stack, so back
        // returns here.
        adapter.clickListener = {
            amp().logEvent("click to create a file")
            fragmentManager?.beginTransaction()
                ?.replace(R.id.navHost, CreateFileFragment())?.addToBackStack(null)?.commit()
        }
        // Loads busLogoCaChe into busLogo, with the bundled logo shown while it loads.
        Glide.with(requireView().findViewById<AppCompatImageView>(R.id.busLogo)).load(busLogoCaChe)
            .apply(RequestOptions().placeholder(R.mipmap.image_logo_shouye_nomal))
            .into(requireView().findViewById<AppCompatImageView>(R.id.busLogo))
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        viewModel.profiles.observe(viewLifecycleOwner, Observer {
            // A non-empty list is cut to its first six profiles plus its last one; with 10
            // profiles the adapter gets indexes 0–5 and 9.
            it?.let {  if(it.isNotEmpty()){
                val result = arrayListOf<Profile>()
                it.forEachIndexed { index, profile ->
                    if (index < 6) result.add(profile)
                }
                result.add(it.last())
                adapter.profiles = result.toTypedArray()
            } else {
                // An empty list still gives the adapter one card, a Profile with id 1000 and the
                // current date, whose other fields are 0 or empty.
                val result = arrayListOf<Profile>()
                val date = Date()
                result.add(Profile(1000, 0, "", date, "", ""))
                adapter.profiles = result.toTypedArray()
            }}
        })
        // Errors reach handleException only while a context is attached.
        viewModel.error.observe(viewLifecycleOwner, safeObserver {
            context?.let { context -> context.handleException(it) }
        })
        // Acts only when dialog is set by a card tap. It closes the dialog, refreshes profiles,
        // starts FileViewActivity with the new id under "profile id" and finishes the host
        // activity.
        viewModel.recordId.observe(viewLifecycleOwner, Observer {
            it?.let {
                if (dialog != null) {
                    if (dialog!!.isShowing) dialog!!.dismiss()
                    viewModel.getProfiles()
                    startActivity(Intent(dialog!!.context, FileViewActivity::class.java).apply {
                        putExtra("profile id", it)
                    })
                    activity?.finish()
                }
            }
        })
    }

    /**
     * Closes a dialog that is still showing, so it doesn't stay on screen after the fragment
     * stops.
     */
    override fun onStop() {
        super.onStop()
        if (dialog != null && dialog!!.isShowing) dialog!!.dismiss()
    }
}
