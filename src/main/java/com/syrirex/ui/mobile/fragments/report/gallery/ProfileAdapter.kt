/*
 * A view pager adapter that builds one detail page per profile. The page type depends on the
 * profile's report: the version 0 fragment is used only for a report with a null apiVersion, and
 * every other case gets version 1. Assigning a different list notifies the pager, which then
 * re-reads the count and item ids.
 */
package com.syrirex.ui.mobile.fragments.report.gallery

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import com.syrirex.repo.data.entities.Profile
import com.syrirex.ui.mobile.fragments.report.report.V0ProfileDetailsFragment
import com.syrirex.ui.mobile.fragments.report.report.V1ProfileDetailsFragment

import timber.log.Timber

class ProfileAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
    /**
     * The != check uses list equality, so assigning an equal list skips both the log and the
     * redraw.
     */
    var profiles: List<Profile> = listOf()
        set(value) {
            if (field != value) {
                field = value
                Timber.d("show profiles $value")
                notifyDataSetChanged()
            }
        }

    /**
     * For example, no report gives V1, a report with apiVersion null gives V0, and "1" or "2"
     * gives V1. The index must be below profiles.size.
     */
    override fun getItem(position: Int): Fragment {
        val profile = profiles[position]

        return when (profile.report) {
            null -> {
                Timber.d("${profile.id}(${profile.name}) ${profile.report?.apiVersion} report version 1")
                V1ProfileDetailsFragment.newInstance(profile.id, isbangding = true)
            }
            else -> {
                when (profile.report!!.apiVersion) {
                    null -> {
                        Timber.d("${profile.id}(${profile.name}) ${profile.report?.apiVersion} report version 0")
                        V0ProfileDetailsFragment.newInstance(profile.id, isbangding = true)
                    }
                    "1" -> {
                        Timber.d("${profile.id}(${profile.name}) ${profile.report?.apiVersion} report version 1")
                        V1ProfileDetailsFragment.newInstance(profile.id, isbangding = true)
                    }
                    else -> {
                        Timber.d("${profile.id}(${profile.name}) ${profile.report?.apiVersion} report version 1")
                        V1ProfileDetailsFragment.newInstance(profile.id, isbangding = true)
                    }
                }
            }
        }
    }

    /**
     * FragmentPagerAdapter tags the fragments it keeps with this id, so an existing fragment for
     * the same profile id is reused instead of calling getItem again.
     */
    override fun getItemId(position: Int): Long {
        return profiles[position].id
    }

    /**
     * An empty list yields no pages.
     */
    override fun getCount(): Int {
        return profiles.size
    }
}
