/*
 * Feeds the intro ViewPager three IntroPage fragments, one for each index from 0 to 2.
 */
package com.syrirex.ui.mobile.fragments.intro

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

class IntroPageAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

    override fun getItem(position: Int): Fragment {
        return IntroPage.create(position)
    }

    override fun getCount(): Int {
        // Any count above 3 would make getItem request an index that IntroPage rejects.
        return 3
    }
}
