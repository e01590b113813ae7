/*
 * Holds the home screen state. loadData, loadHomePage and checkUpdateApp each run through
 * launchTask and publish results to private MutableLiveData, which is exposed read-only.
 * loadHomePage also starts loadHistory, which swaps the paged vision history feeding history. Each
 * page that history emits rebuilds leftScore and rightScore and may reload the logged-in user. The
 * two score lists are cleared and refilled on every emission, so read them after history updates.
 */
package com.syrirex.ui.mobile.fragments.home

import android.annotation.SuppressLint

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.paging.PagedList

import anet.channel.util.Utils

import com.syrirex.authenticator.LoginUser
import com.syrirex.common.AeyeTrendBean
import com.syrirex.common.UIViewModel
import com.syrirex.common.asLiveData
import com.syrirex.common.getLTPValue
import com.syrirex.common.tryPost
import com.syrirex.repo.ListingArticles
import com.syrirex.repo.ProfileRepo
import com.syrirex.repo.UserRepo
import com.syrirex.repo.data.entities.Profile
import com.syrirex.repo.data.entities.VTHistory
import com.lorretec.api.api.RespFrontPageReward
import com.lorretec.api.api.RespUpdateAeye
import com.dormetra.update.config.CommitUtils

import java.text.SimpleDateFormat
import java.util.Date

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

class HomeViewModel(
    internal val userRepo: UserRepo,
    internal val profileRepo: ProfileRepo
) : UIViewModel() {

    /**
     * Set by loadHomePage before its front page request and stays 0 until then.
     */
    var patientId: Long = 0

    /** logged-in user */
    internal val _loginUser = MutableLiveData<LoginUser>()

    private val _frontPage = MutableLiveData<RespFrontPageReward.RespFrontPage>()
    private val _updateValue = MutableLiveData<RespUpdateAeye.Result>()

    val userInfo = _loginUser.asLiveData()
    val frontPage = _frontPage.asLiveData()
    val updateValue = _updateValue.asLiveData()

    /** left score */
    var leftScore = arrayListOf<AeyeTrendBean>()

    /** right score */
    var rightScore = arrayListOf<AeyeTrendBean>()

    val listingArticles = userRepo.getArticles()

    /**
     * Declared as LiveData but created as MutableLiveData, so loadData can post the profile list
     * into it through tryPost.
     */
    val profiles: LiveData<List<Profile>> = MutableLiveData<List<Profile>>()

    fun loadData() = launchTask {
        profiles.tryPost (profileRepo.getProfileList())
    }

    fun loadHomePage(id: Long) = launchTask {
        patientId = id
        // The front page is assigned before loadHistory starts, and loadHistory runs as a separate
        // launchTask.
        _frontPage.value = userRepo.getHomeFrontPage(id)
        loadHistory(id)
    }

    fun checkUpdateApp() = launchTask {
        _updateValue.value = userRepo.updateApp(CommitUtils.getVersionName(Utils.getAppContext())!!)
    }

    val history = MediatorLiveData<PagedList<VTHistory>>()

    /** The chosen profile's history, the one source of [history]. */
    private var historySource: LiveData<PagedList<VTHistory>>? = null

    /**
     * loads the vision history and refreshes the trend scores
     */
    private fun loadHistory(profileId: Long) = launchTask {
        // Cleared at once, so points from the previous profile are gone while the new source
        // loads.
        leftScore.clear()
        rightScore.clear()
        val source = withContext(Dispatchers.IO) { profileRepo.getVTHistoryForFiveProfile(profileId) }
        // Detaching the old source keeps history fed only by the profile chosen last.
        historySource?.let { history.removeSource(it) }
        historySource = source
        history.addSource(source) { list ->
            history.postValue(list)
            // A later emission of the same source replaces the points instead of being skipped.
            leftScore.clear()
            rightScore.clear()
            for (bean in list) {
                // Both lists grow together, so leftScore's size caps both at five. Later items in
                // the list are still visited but skipped.
                if (leftScore.size < 5) {
                    // Inserting at index 0 reverses the order: items A through F give E, D, C, B,
                    // A.
                    leftScore.add(
                            0,
                            AeyeTrendBean(formatMonthDay(bean.date), bean.lEyeVision)
                    )//add in first num
                    rightScore.add(
                            0,
                            AeyeTrendBean(formatMonthDay(bean.date), bean.rEyeVision)
                    )
                }
            }
            // The logged-in user is reloaded on each emission unless getLTPValue returns 1.
            if (getLTPValue() != 1) _loginUser.value = userRepo.getLoginUser()
        }

    }

    /**
     * formats a date
     * @param date date to format
     * @return MM/dd
     */
    @SuppressLint("SimpleDateFormat")
    internal fun formatMonthDay(date: Date): String {
        // A new formatter is built on each call with the default locale and time zone, so 5 March
        // gives "03/05".
        val dateFormat = SimpleDateFormat("MM/dd")
        return dateFormat.format(date)
    }

}
