/*
 * Keeps a local cache of a user's profiles, vision reports, vision-test history and schools in
 * step with the remote Api, and serves reads from that cache. Each network call reads the
 * logged-in user's auth token from the Authenticator at call time and passes the reply through
 * getResp. Most suspend methods run inside withRepoContext and write the server's result into
 * ApiCacheDAO before reading it back, so DAO-backed LiveData observers see the new data. Creating
 * or updating a profile ends with refreshProfileDetails. History paging reads from the cache, and
 * a boundary callback fetches more pages from the server into it.
 */
package com.syrirex.repo

import android.content.Context
import android.net.Uri

import androidx.lifecycle.LiveData
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList

import com.syrirex.R
import com.syrirex.authenticator.Authenticator
import com.syrirex.common.asPattern
import com.syrirex.common.getResp
import com.syrirex.common.qiNiuAvatarKey
import com.syrirex.common.uploadAvatar
import com.syrirex.common.withRepoContext
import com.syrirex.repo.data.ApiCacheDAO
import com.syrirex.repo.data.entities.Profile
import com.syrirex.repo.data.entities.School
import com.syrirex.repo.data.entities.VTHistory
import com.syrirex.repo.data.model.Province
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.qiniu.android.storage.UploadManager
import com.lorretec.api.api.Api
import com.lorretec.api.api.ReqAcquireReward
import com.lorretec.api.api.ReqGenerateReport
import com.lorretec.api.api.ReqNewProfile
import com.lorretec.api.api.ReqUpdateProfile

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The token is never stored here; each request asks the authenticator again, so a new login
 * applies to the next call.
 */
class ProfileRepo(
    private val applicationContext: Context,
    private val api: Api,
    private val uploadManager: UploadManager,
    private val authenticator: Authenticator,
    private val apiCacheDAO: ApiCacheDAO
) {

    /**
     * Observers see whatever refreshProfiles or getProfileList last wrote to the cache.
     */
    fun getPersistedProfilesData(): LiveData<List<Profile>> = apiCacheDAO.getProfileListData()

    /**
     * Updated whenever refreshProfileDetails, createProfile or updateProfile caches this profile.
     */
    fun getProfileData(profileId: Long): LiveData<Profile> = apiCacheDAO.getProfileData(profileId)

    suspend fun getProfileById(profileId: Long): Profile? = withRepoContext {
        apiCacheDAO.getProfile(profileId)
    }

    /**
     * The server returns the reward as a string that is parsed to a Float, so "2.5" yields 2.5F. A
     * reply that does not parse, such as "abc", yields 0.0F.
     */
    suspend fun acquireRewards(profileId: Long, rewardType: Long): Float = withRepoContext {
        getResp(
            api.acquireReward(
                ReqAcquireReward(
                    authenticator.getLoginUser().authToken,
                    rewardType,
                    profileId
                )
            )
        )
            .result.toFloatOrNull() ?: 0.0F
    }

    /**
     * Returns the server's Long result and caches nothing. To get the report into the cache, call
     * refreshProfileReport afterwards.
     */
    suspend fun generateAndPersistReport(
        profileId: Long,
        leftVision: Float,
        rightVision: Float
    ): Long = withRepoContext {
        getResp(
            api.recordCreateVision(
                ReqGenerateReport(
                    authenticator.getLoginUser().authToken,
                    profileId,
                    leftVision,
                    rightVision
                )
            )
        ).result
    }

    suspend fun createProfile(
        name: String,
        birthday: String,
        region: String,
        school: String? = null,
        avatar: String? = null,
        sex: Int? = null,
        height: Float? = null,
        weight: Float? = null,
        fatherVision: Int? = null,
        motherVision: Int? = null,
        latestDate: String? = null,
        rightVision: Float? = null,
        rightDiopter: Float? = null,
        leftVision: Float? = null,
        leftDiopter: Float? = null
    ) = withRepoContext {
        // NO is always sent as null. The diopter arguments go into the request's astigmatism
        // fields.
        val profile = getResp(
            api.newProfile(
                ReqNewProfile(
                    authenticator.getLoginUser().authToken,
                    name,
                    birthday,
                    region,
                    school,
                    avatar,
                    sex,
                    NO = null,
                    motherVision = motherVision,
                    fatherVision = fatherVision,
                    weight = weight,
                    height = height,
                    latestVTDate = latestDate,
                    leftEyeVision = leftVision,
                    rightEyeVision = rightVision,
                    leftAstigmatism = leftDiopter,
                    rightAstigmatism = rightDiopter
                )
            )
        )
        // The server assigns the id. Fetching the details puts the new profile into the cache, so
        // profile LiveData picks it up without a full list refresh.
        val id = profile.result.id
        refreshProfileDetails(id)
        Unit
    }

    suspend fun updateProfile(
        id: Long,
        name: String,
        birthday: String,
        region: String,
        school: String,
        avatar: String? = null,
        sexIndex: Int? = null,
        height: Float? = null,
        weight: Float? = null,
        fatherVisionIndex: Int? = null,
        motherVisionIndex: Int? = null,
        latestDate: String? = null
    ) = withRepoContext {
        // This requires the profile to be cached already, because the !! throws otherwise. Call
        // refreshProfiles or refreshProfileDetails first for an unknown id.
        val profile = getProfileById(id)!!
        // Any optional argument left null falls back to the cached value, so the server receives a
        // complete record. For example, if sexIndex is null and the cached sex is the enum's
        // second constant, 1 is sent. Unlike createProfile, school must be non-null here.
        getResp(
            api.updateProfile(
                ReqUpdateProfile(
                    authenticator.getLoginUser().authToken,
                    id,
                    name,
                    birthday,
                    region,
                    school,
                    avatar ?: profile.avatar,
                    sexIndex ?: profile.sex.ordinal,
                    NO = null,
                    motherVision = motherVisionIndex ?: profile.motherVision?.ordinal,
                    fatherVision = fatherVisionIndex ?: profile.fatherVision?.ordinal,
                    weight = weight ?: profile.weight,
                    height = height ?: profile.height,
                    latestVTDate = latestDate ?: profile.latestVTDate?.let {
                        // A cached test date is passed through asPattern with the yyyy-MM-dd
                        // pattern. An explicit latestDate is sent exactly as given.
                        it.asPattern("yyyy-MM-dd")
                    }
                )
            )
        )
        // Re-reading from the server brings the cache in line with whatever the server stored,
        // including fields it may have changed.
        refreshProfileDetails(id)
    }

    /**
     * Returns the list as read back from the cache after the write, not the raw server list.
     */
    suspend fun refreshProfiles(): List<Profile> = withRepoContext {
        getResp(
            api.getProfiles(authenticator.getLoginUser().authToken)
        ).result.also {
            apiCacheDAO.cacheUserProfiles(it)
        }
        apiCacheDAO.getProfileList()
    }

    /**
     * The report is cached under the given profileId. Callers observe the cache, so nothing is
     * returned.
     */
    suspend fun refreshProfileReport(profileId: Long) = withRepoContext {
        getResp(
            api.getProfileReport(
                authenticator.getLoginUser().authToken,
                profileId
            )
        ).report.also {
            apiCacheDAO.cacheProfileReport(profileId, it)
        }
        Unit
    }

    /**
     * Both createProfile and updateProfile finish by calling this, so it is where a single profile
     * enters the cache.
     */
    suspend fun refreshProfileDetails(profileId: Long) = withRepoContext {
        getResp(
            api.getProfileDetails(
                authenticator.getLoginUser().authToken,
                profileId
            )
        ).result.also {
            apiCacheDAO.cacheProfile(it)
        }
        Unit
    }

    /**
     * The DAO data source feeds local pages of 20. The callbacks only add server pages to the
     * cache, and the data source then delivers them. Each callback launches a coroutine in its own
     * IO scope, which is not tied to the caller or any lifecycle. The method itself never
     * suspends.
     */
    suspend fun getVTHistoryForProfile(profileId: Long): LiveData<PagedList<VTHistory>> {
        return LivePagedListBuilder(apiCacheDAO.getVTHistoryDataSource(profileId), 20)
            .setBoundaryCallback(object : PagedList.BoundaryCallback<VTHistory>() {
                // Runs when the cache holds no history for this profile, so the first server page
                // is fetched.
                override fun onZeroItemsLoaded() {
                    CoroutineScope(Dispatchers.IO).launch {
                        getResp(
                            api.getVTHistory(
                                authenticator.getLoginUser().authToken,
                                profileId,
                                page_num = 1
                            )
                        ).apply {
                            result.histories.also { apiCacheDAO.cacheVTHistories(profileId, it) }
                        }
                    }
                }

                override fun onItemAtEndLoaded(itemAtEnd: VTHistory) {
                    CoroutineScope(Dispatchers.IO).launch {
                        val count = apiCacheDAO.getVTHistoryCount(profileId)
                        // The server page is derived from what is already cached, taking pages as
                        // 20 items each. With 40 cached rows, 40/20+1 = 3. With 45 rows, integer
                        // division also gives 3, so that partly cached page is fetched again.
                        val offset = count / 20 + 1
                        getResp(
                            api.getVTHistory(
                                authenticator.getLoginUser().authToken,
                                profileId,
                                page_num = offset
                            )
                        ).apply {
                            result.histories.also { apiCacheDAO.cacheVTHistories(profileId, it) }
                        }
                    }
                }

                // Fetches page 1 again when the list's first item is reached, so the newest
                // entries land in the cache.
                override fun onItemAtFrontLoaded(itemAtFront: VTHistory) {
                    CoroutineScope(Dispatchers.IO).launch {
                        getResp(
                            api.getVTHistory(
                                authenticator.getLoginUser().authToken,
                                profileId,
                                page_num = 1
                            )
                        ).apply {
                            result.histories.also { apiCacheDAO.cacheVTHistories(profileId, it) }
                        }
                    }
                }
            })
            .build()
    }

    /**
     * Same as getVTHistoryForProfile but with pages of 5; the end offset still counts the server's
     * pages of 20.
     */
    suspend fun getVTHistoryForFiveProfile(profileId: Long): LiveData<PagedList<VTHistory>> {
        // The boundary callbacks below match getVTHistoryForProfile; only the local page size
        // differs.
        return LivePagedListBuilder(apiCacheDAO.getVTHistoryDataSource(profileId), 5)
            .setBoundaryCallback(object : PagedList.BoundaryCallback<VTHistory>() {
                override fun onZeroItemsLoaded() {
                    CoroutineScope(Dispatchers.IO).launch {
                        getResp(
                            api.getVTHistory(
                                authenticator.getLoginUser().authToken,
                                profileId,
                                page_num = 1
                            )
                        ).apply {
                            result.histories.also { apiCacheDAO.cacheVTHistories(profileId, it) }
                        }
                    }
                }

                override fun onItemAtEndLoaded(itemAtEnd: VTHistory) {
                    CoroutineScope(Dispatchers.IO).launch {
                        val count = apiCacheDAO.getVTHistoryCount(profileId)
                        // With 25 cached rows, 25/20+1 = 2, so server page 2 is requested even
                        // though local pages hold 5 items.
                        val offset = count / 20 + 1
                        getResp(
                            api.getVTHistory(
                                authenticator.getLoginUser().authToken,
                                profileId,
                                page_num = offset
                            )
                        ).apply {
                            result.histories.also { apiCacheDAO.cacheVTHistories(profileId, it) }
                        }
                    }
                }

                override fun onItemAtFrontLoaded(itemAtFront: VTHistory) {
                    CoroutineScope(Dispatchers.IO).launch {
                        getResp(
                            api.getVTHistory(
                                authenticator.getLoginUser().authToken,
                                profileId,
                                page_num = 1
                            )
                        ).apply {
                            result.histories.also { apiCacheDAO.cacheVTHistories(profileId, it) }
                        }
                    }
                }
            })
            .build()
    }

    /**
     * The user tab screen endpoint is used, and only its profiles field is cached. The return
     * value, like refreshProfiles, comes from the cache.
     */
    suspend fun getProfileList(): List<Profile> = withRepoContext {
        getResp(
            api.getUserTabScreen(authenticator.getLoginUser().authToken)
        ).result.also {
            apiCacheDAO.cacheUserProfiles(it.profiles)
        }

        apiCacheDAO.getProfileList()
    }

    suspend fun loadProvinceCitySchoolMap(): List<Province> = withRepoContext {
        // Province, city and school data come from a raw resource bundled with the app, not from
        // the network.
        val cityInputStream = applicationContext.resources.openRawResource(R.raw.city)
        // An anonymous TypeToken subclass keeps the List<Province> element type, which Gson needs
        // to build Province objects and not generic maps.
        val token = object : TypeToken<List<Province>>() {}
        Gson().fromJson(cityInputStream.reader(), token.type)
    }

    /**
     * The server's schools are cached under this city string, and the same key is used to read
     * them back.
     */
    suspend fun loadSchoolList(city: String): List<School> = withRepoContext {
        getResp(api.getSchools(city)).result.also {
            apiCacheDAO.cacheSchools(city, it)
        }

        apiCacheDAO.getSchoolListByCity(city)
    }

    /**
     * Uploads the avatar on the main dispatcher and returns the upload's result.
     */
    suspend fun uploadAvatar(avatarUri: Uri): String = withRepoContext {
        // The upload key is derived from the current auth token, so it depends on which user is
        // logged in.
        val key = qiNiuAvatarKey(authenticator.getLoginUser().authToken)
        return@withRepoContext withContext(Dispatchers.Main) {
            uploadManager.uploadAvatar(applicationContext, avatarUri, key)
        }
    }
}
