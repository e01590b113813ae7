/*
 * Fetches the banner list once, on the IO dispatcher, when the view model is created. It hands the
 * result to tryPost on banner, which the fragment observes and which survives view re-creation.
 */
package com.syrirex.ui.mobile.fragments.home.banner

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.syrirex.common.CoroutinesViewModel
import com.syrirex.common.tryPost
import com.syrirex.repo.UserRepo
import com.lorretec.api.api.WrappedBanner
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class BannerViewModel(private val userRepo: UserRepo) : CoroutinesViewModel() {
    val banner: LiveData<List<WrappedBanner>> = MutableLiveData()

    init {
        launch(Dispatchers.IO) {
            banner.tryPost(
                userRepo.getBanner()
            )
        }
    }
}
