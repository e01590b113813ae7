/*
 * Exposes the repository's stored profiles as LiveData, obtained once at construction; the
 * fragment observes it for updates.
 */
package com.syrirex.ui.mobile.fragments.simpleprofiles

import androidx.lifecycle.LiveData
import com.syrirex.common.UIViewModel
import com.syrirex.repo.ProfileRepo
import com.syrirex.repo.data.entities.Profile

class SimpleProfileListViewModel(profileRepo: ProfileRepo) : UIViewModel() {
    val profiles: LiveData<List<Profile>> = profileRepo.getPersistedProfilesData()
}
