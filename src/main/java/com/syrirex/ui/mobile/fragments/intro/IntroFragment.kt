/*
 * Shows a three-page swipeable intro with a dot indicator, then, when the skip or join button is
 * pressed, records that the intro has been seen and opens either the home screen or the login flow
 * before closing the host activity. onActivityCreated connects the pager to IntroPageAdapter,
 * links the indicator to the same pager, and listens for page changes so that only the last page
 * shows the join button. onClick handles both buttons.
 */
package com.syrirex.ui.mobile.fragments.intro

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.syrirex.R
import com.syrirex.authenticator.Authenticator
import com.syrirex.ui.mobile.activities.HomeActivity
import com.syrirex.ui.view.AEyeButton
import com.rd.PageIndicatorView
import org.koin.android.ext.android.inject
import org.koin.core.qualifier.named

class IntroFragment : Fragment(), View.OnClickListener {

    private val authenticator: Authenticator by inject()
    /**
     * Koin provides this "config"-qualified preferences store, and onClick clears its
     * fresh_install flag here.
     */
    private val sp: SharedPreferences by inject(named("config"))

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = inflater
        .inflate(R.layout.fragment_intro, container, false)

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The adapter gets childFragmentManager, so the page fragments are nested inside this
        // fragment rather than the activity.
        requireView().findViewById<ViewPager>(R.id.pager).adapter = IntroPageAdapter(childFragmentManager)
        requireView().findViewById<PageIndicatorView>(R.id.pagerIndicator).setViewPager(requireView().findViewById<ViewPager>(R.id.pager))
        requireView().findViewById<ViewPager>(R.id.pager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {}

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            // Index 2 is the last of the three pages from IntroPageAdapter.getCount. For example,
            // moving to page 2 shows joinApp and hides the indicator, and moving back to page 1
            // reverses both.
            override fun onPageSelected(pageIndex: Int) {
                val isNotLastPage = pageIndex != 2
                requireView().findViewById<AEyeButton>(R.id.joinApp).visibility = if (pageIndex == 2) View.VISIBLE else View.GONE
                requireView().findViewById<PageIndicatorView>(R.id.pagerIndicator).visibility = if (isNotLastPage) View.VISIBLE else View.GONE
            }
        })

        requireView().findViewById<AEyeButton>(R.id.skipBtn).setOnClickListener(this)
        requireView().findViewById<AEyeButton>(R.id.joinApp).setOnClickListener(this)
    }

    /**
     * Both buttons share this path, so skipping from any page has the same effect as joining. The
     * activity!! calls throw if the fragment is no longer attached.
     */
    override fun onClick(v: View?) {
        sp.edit().putBoolean("fresh_install", false).apply()
        if (authenticator.isLogin())
            startActivity(Intent(activity!!, HomeActivity::class.java))
        else
            authenticator.startLoginProcess(activity!!)
        // Finishing after starting the next screen means pressing back there does not return to
        // the intro.
        activity?.finish()
    }
}
