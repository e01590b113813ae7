/*
 * Shows at most the last two stored profiles in a ViewPager and swaps a FirstUseFragment into
 * R.id.content while the observed profile list is empty. The view model's profiles LiveData drives
 * the pager adapter. onStart asks the view model to refresh when LTPValue is 0 or 2, and
 * onActivityCreated shows the tutorial at once when LTPValue is 1. A popup tip, gated by a flag in
 * the "config" SharedPreferences, points at the more-reports button, which opens
 * SimpleProfileCardListActivity.
 */
package com.syrirex.ui.mobile.fragments.report.gallery

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.core.view.doOnPreDraw
import androidx.core.widget.PopupWindowCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.viewpager.widget.ViewPager
import com.syrirex.R
import com.syrirex.common.LTPValue
import com.syrirex.common.amp
import com.syrirex.common.dp
import com.syrirex.ui.mobile.activities.SimpleProfileCardListActivity
import com.syrirex.ui.mobile.fragments.firstStart.FirstUseFragment
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.qualifier.named
import kotlin.math.roundToInt

class ProfileGalleryFragment : Fragment() {

    /**
     * Built once per fragment instance in onCreate, not per view, and its profiles list is
     * reassigned on each non-empty emission.
     */
    private lateinit var adapter: ProfileAdapter
    private val viewModel: ProfileGalleryViewModel by viewModel()
    internal val sp: SharedPreferences by inject(named("config"))
    /**
     * One kept instance lets the later fragments.contains check find and remove the same object
     * that replace added.
     */
    private val firstUseFragment = FirstUseFragment()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        adapter = ProfileAdapter(childFragmentManager)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_profile_gallery, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<ViewPager>(R.id.vPager).adapter = adapter
        // Keeps one page on either side of the current one loaded, so with at most two profiles
        // both pages stay in memory.
        requireView().findViewById<ViewPager>(R.id.vPager).offscreenPageLimit=1
        requireView().findViewById<AppCompatImageView>(R.id.moreReports).setOnClickListener {
            amp().logEvent("click more reports")
            startActivityForResult(Intent(context, SimpleProfileCardListActivity::class.java), 0)
        }

        // Show a one-time tip next to the "more reports" button
        requireView().findViewById<AppCompatImageView>(R.id.moreReports).doOnPreDraw {
            if (sp.getBoolean("show_more_report_tips", true)) {
                val textView = TextView(requireContext()).apply {
                    text = "快速查看更多视力报告"
                    setPadding(20, 20, 20, 20)
                    gravity = Gravity.CENTER
                    background = ContextCompat.getDrawable(requireContext(), R.drawable.ac)
                }

                val popup = PopupWindow(textView).apply {
                    isOutsideTouchable = true
                    height = ViewGroup.LayoutParams.WRAP_CONTENT
                    width = ViewGroup.LayoutParams.WRAP_CONTENT
                }
                PopupWindowCompat.showAsDropDown(
                    popup,
                    requireView().findViewById<AppCompatImageView>(R.id.moreReports),
                    -requireContext().dp(120f).roundToInt(),
                    0,
                    Gravity.START
                )

                // Clearing the flag after the first display means the tip is never shown again,
                // even after a restart.
                sp.edit {
                    putBoolean("show_more_report_tips", false)
                }
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        viewModel.profiles.observe(this, Observer { profiles ->
            profiles?.let {
                // Only an empty list shows the tutorial, and let skips null emissions entirely.
                if (it.isEmpty()) {
                    // 如果没有数据，显示第一次使用教程
                    if (childFragmentManager != null) {
                        childFragmentManager!!.beginTransaction()
                            .replace(R.id.content, firstUseFragment)
                            .commit()
                    }

                } else {
                    //先移除第一次使用教程
                    if (childFragmentManager.fragments.contains(firstUseFragment)) {
                            childFragmentManager.beginTransaction()
                                .remove(firstUseFragment)
                                .commit()
                    }
                    // For five profiles this keeps the last two, while one or two profiles pass
                    // through unchanged.
                    adapter.profiles = if (profiles.size > 2) profiles.takeLast(2) else profiles
                }
            }
        })

        // When LTPValue is 1, the tutorial appears without waiting for the observer, and onStart
        // then skips loadData.
        if (LTPValue==1){
            //第一次使用教程
            if (childFragmentManager != null) {
                childFragmentManager!!.beginTransaction()
                    .replace(R.id.content, firstUseFragment)
                    .commit()
            }
        }

    }

    override fun onStart() {
        super.onStart()
        // This runs on every start, so returning from the card list activity triggers another
        // refresh.
        if (LTPValue==0||LTPValue==2){
            viewModel.loadData()
        }
    }

}
