/*
 * Holds the state of a vision-test step flow. A profile is picked through useProfile or bindGlass,
 * and its id is stored in profileId. generateReport, uploadResult, selectSqlite and
 * acquireVTReward all need that id and throw while it is still -1. They read the current
 * leftEyeVision and rightEyeVision, which callers set beforehand. Results and navigation signals
 * are written to private mutable LiveData and exposed read-only, with the coroutine actions
 * running inside launchTask.
 */
package com.syrirex.ui.mobile.fragments.vt.vtSteps

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.lorretec.api.api.Api
import com.lorretec.api.api.ReqGenerateReport
import com.lorretec.api.api.RespBase
import com.syrirex.authenticator.LoginUser
import com.syrirex.common.AutoClearLiveData
import com.syrirex.common.LTPValue
import com.syrirex.common.UIViewModel
import com.syrirex.common.asLiveData
import com.syrirex.common.getAge
import com.syrirex.common.getResp
import com.syrirex.repo.ProfileRepo
import com.syrirex.repo.UserRepo
import com.syrirex.repo.data.entities.Profile
import com.syrirex.repo.data.model.AEyeLevel

class VTStepsViewModel(
    private val profileRepo: ProfileRepo,
    private val userRepo: UserRepo
) : UIViewModel() {

    private val _rewardMoney = MutableLiveData<Float>()
    private val _isGoEnrollNewProfile = MutableLiveData<Boolean>()
    private val _isGoVisionTestTips = MutableLiveData<Boolean>()
    private val _isGoChooseProfile = MutableLiveData<Boolean>()
    private val _loginUser = MutableLiveData<LoginUser>()
    private val _profile = MutableLiveData<Profile>()
    private val _sqlite = MutableLiveData<Profile>() // 本地数据库中的 Profile
    private val _bindSuccess = AutoClearLiveData<Boolean>()
    private val _useProfileError = AutoClearLiveData<String>()
    private val _recordId = MutableLiveData<Long>()

    private val _isRefresh = AutoClearLiveData<Boolean>()
    val useProfileError: LiveData<String> = _useProfileError.asLiveData()
    val profile: LiveData<Profile> = _profile.asLiveData()
    val recordId: LiveData<Long> = _recordId.asLiveData()
    val sqlite_profile: LiveData<Profile> = _sqlite.asLiveData()

    val isGoEnrollNewProfile: LiveData<Boolean> = _isGoEnrollNewProfile.asLiveData()
    val isGoChooseProfile: LiveData<Boolean> = _isGoChooseProfile.asLiveData()
    val isGoVisionTestTips: LiveData<Boolean> = _isGoVisionTestTips.asLiveData()

    val rewardMoney: LiveData<Float> = _rewardMoney.asLiveData()
    val userInfo: LiveData<LoginUser> = _loginUser.asLiveData()
    val isRefresh: LiveData<Boolean> = _isRefresh.asLiveData()
    val bindSuccess: LiveData<Boolean> = _bindSuccess.asLiveData()
    /**
     * Taken straight from the repository rather than kept in a mutable field of this view model.
     */
    val profiles: LiveData<List<Profile>> = profileRepo.getPersistedProfilesData()

    /**
     * -1 means no profile has been chosen; useProfile and the single-profile branch of bindGlass
     * are the only places that set a real id.
     */
    private var profileId: Long = -1
    var acquireRewardType: AcquireRewardType? = null
    /**
     * Both eyes start at the Level1 vision value, so a report made before the caller sets them
     * records that default.
     */
    var leftEyeVision = AEyeLevel.Level1.vision
    var rightEyeVision = AEyeLevel.Level1.vision

    init {
        // 仅在 LTPValue 为 0 或 2 时加载登录用户
        if(LTPValue == 0){
            // Both branches load the same user; for any other LTPValue, userInfo stays empty until
            // refreshData is called.
            _loginUser.value = userRepo.getLoginUser()
        }
        else if(LTPValue == 2){
            _loginUser.value = userRepo.getLoginUser()
        }
    }

    fun getProfileId(): Long{
        return profileId
    }
    fun useProfile(profile: Profile): Boolean {
        // 年龄不在 0..100 范围内则不可用
        val isAgeOutOfRange = profile.birthday.getAge().run {
            this !in 0..100
        }
        return if (isAgeOutOfRange) {
            // On rejection the earlier profileId is kept, so a previously chosen profile stays
            // selected.
            _useProfileError.value = "请选择正常人年龄范围"
            false
        } else {
            profileId = profile.id
            true
        }
    }
    fun refreshData() {
        _loginUser.value = userRepo.getLoginUser()
    }

    /**
     * 生成报告
     */
    fun generateReport() = launchTask {
        if (profileId == -1L) {
            throw IllegalStateException("Please select profile first")
        }
        // The repository returns the id of the stored record, which is then published through
        // recordId.
        val result = profileRepo.generateAndPersistReport(profileId, leftEyeVision, rightEyeVision)
        _recordId.value = result
    }

    /**
     * 上传本次检测结果（当前 profile 的左右眼视力）。请求体没有时长字段，elapsedMillis 不会上传。
     */
    suspend fun uploadResult(api: Api, elapsedMillis: Long): RespBase {
        // This is a plain suspend function, not a launchTask, so the exception goes straight to
        // the caller's coroutine.
        if (profileId == -1L) {
            throw IllegalStateException("Please select profile first")
        }
        return getResp(api.generateProfileReport(ReqGenerateReport(
            userRepo.getLoginUser().authToken,
            profileId,
            leftEyeVision,
            rightEyeVision
        )))
    }

    /**
     * 从本地数据库读取当前 Profile 并填入视力值
     */
    fun selectSqlite()= launchTask {
        if (profileId == -1L) {
            throw IllegalStateException("Please select profile first")
        }
        // The !! throws if no stored profile has this id.
        val result = profileRepo.getProfileById(profileId)!!
        // Only the loaded object is changed before it is posted; nothing here writes these values
        // back to the database.
        result.leftEyeVisionValue = leftEyeVision
        result.rightEyeVisionValue = rightEyeVision
        _sqlite.value = result
    }

    fun acquireVTReward(rewardType: Long) = launchTask {
        if (profileId == -1L) {
            throw IllegalStateException("Please select profile first")
        }
        _rewardMoney.value = profileRepo.acquireRewards(profileId, rewardType)
    }

    fun bindGlass(glassId: String) = launchTask {
        userRepo.bindGlass(glassId)
        // This is set before the profile list is read, so it is posted even if getProfileList then
        // fails.
        _bindSuccess.value = true
        val profiles = profileRepo.getProfileList()
        // The profile count picks the next screen: 0 goes to enrolment, 1 selects that profile and
        // goes to the test tips, and 2 or more go to profile choice.
        when(profiles.size){
            0 -> _isGoEnrollNewProfile.value = true
            1 -> {
                profileId = profiles.single().id
                _isGoVisionTestTips.value = true
            }
            else -> _isGoChooseProfile.value = true
        }
    }

    /**
     * The acquireRewardType property holds one of these values, while acquireVTReward takes a Long
     * reward type instead.
     */
    enum class AcquireRewardType {
        SHARE, PARTICIPATE, VISION_TEST
    }
}
