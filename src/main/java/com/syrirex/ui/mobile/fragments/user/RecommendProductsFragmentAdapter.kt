/*
 * Pages lists of RecommendProduct, one RecommendProductsFragment per inner list, and rebuilds
 * every page whenever a different outer list is assigned.
 */
package com.syrirex.ui.mobile.fragments.user

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import com.syrirex.repo.data.model.RecommendProduct
import com.syrirex.ui.mobile.fragments.user.recommendProducts.RecommendProductsFragment

class RecommendProductsFragmentAdapter(fm: FragmentManager): FragmentPagerAdapter(fm) {
    var recommendProducts: List<List<RecommendProduct>> = listOf()
        set(value) {
            // Assigning a list equal to the current one is ignored, so no pages are rebuilt.
            if (field != value) {
                field = value
                notifyDataSetChanged()
            }
        }

    override fun getItem(position: Int): Fragment = RecommendProductsFragment.create(recommendProducts[position])

    override fun getCount(): Int  = recommendProducts.count()

    /** Pages made for an earlier list get new ids, so they are made again from the new one. */
    override fun getItemId(position: Int): Long = 31L * recommendProducts.hashCode() + position

    /**
     * Reporting every page as gone makes notifyDataSetChanged drop and recreate all pages, not
     * only the changed ones.
     */
    override fun getItemPosition(obj: Any): Int = POSITION_NONE
}
