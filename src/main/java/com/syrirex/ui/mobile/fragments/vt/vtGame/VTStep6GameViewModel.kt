/*
 * Runs a two-eye vision test through the controller and publishes its progress as LiveData.
 * loadProfile first sets the eye-distance adjustment, from the profile's birthday or from a fixed
 * age of 16. It then tests the right eye and the left eye in turn and ends the game with the phone
 * or tablet variant. controller is lateinit, so it must be assigned before loadProfile, the
 * eye-level getters or onCleared run.
 */
package com.syrirex.ui.mobile.fragments.vt.vtGame

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.syrirex.common.LTPValue
import com.syrirex.common.UIViewModel
import com.syrirex.common.VisionTestController
import com.syrirex.common.asLiveData
import com.syrirex.common.getAge
import com.syrirex.common.getEyeDistanceByAge
import com.syrirex.common.isTablet
import com.syrirex.repo.ProfileRepo
import com.syrirex.repo.UserRepo
import com.syrirex.repo.data.entities.Profile
import com.syrirex.repo.data.model.AEyeLevel

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

import timber.log.Timber

class VTStep6GameViewModel(
    private val userRepo: UserRepo,
    private val profileRepo: ProfileRepo
) : UIViewModel() {

    lateinit var controller: VisionTestController

    private val _uiAdjustment = MutableLiveData<UIAdjustment>()
    private val _testState = MutableLiveData<TestState>()
    private val _profile = MutableLiveData<Profile>()

    val testState: LiveData<TestState> = _testState.asLiveData()
    val profile: LiveData<Profile> = _profile.asLiveData()
    val uiAdjustment: LiveData<UIAdjustment> = _uiAdjustment.asLiveData()

    /**
     * Falls back to Level1 while the controller reports no level for this eye, and likewise for
     * the right eye below.
     */
    val leftEyeLevel: AEyeLevel get() {
        return controller.leftEyeLevel ?: AEyeLevel.Level1
    }

    val rightEyeLevel: AEyeLevel get() {
        return controller.rightEyeLevel ?: AEyeLevel.Level1
    }

    override fun onCleared() {
        super.onCleared()
        // Ends the controller's test when the ViewModel is destroyed, so this throws if controller
        // was never assigned.
        controller.finish()
    }

    fun interruptVoice(){//中断测试的语音
        controller.stopVoice()
    }

    /**
     * The profile is looked up only when LTPValue is 0 on a phone, and a missing profile aborts
     * the task through error(). In every other case the distance comes from age 16.
     */
    fun loadProfile(profileId: Long, age: Int): Job = launchTask {
        if (LTPValue == 0 && !isTablet) {
            val profile = profileRepo.getProfileById(profileId) ?: error("Profile Not Exists")
            _profile.value = profile

            val eyesDistanceByAge = getEyeDistanceByAge(age = profile.birthday.getAge())
            _uiAdjustment.value = UIAdjustment(eyesDistanceByAge)
        } else {
            val eyesDistanceByAge = getEyeDistanceByAge(age = 16)
            _uiAdjustment.value = UIAdjustment(eyesDistanceByAge)
        }
        Timber.d("start test...")
        // start test
        _testState.value = TestState.RIGHT_EYE_START
        //测试右眼
        var rightEyeJob = controller.testRightEye(profileId)
        // Waiting on the right-eye job keeps the states in strict order: RIGHT_EYE_START,
        // RIGHT_EYE_FINISHED, LEFT_EYE_START, LEFT_EYE_FINISHED.
        rightEyeJob.join()
        _testState.value = TestState.RIGHT_EYE_FINISHED
        // Holds RIGHT_EYE_FINISHED for 300 ms before the left eye starts.
        delay(300)
        //测试左眼
        _testState.value = TestState.LEFT_EYE_START
        controller.testLeftEye(profileId).join()
        _testState.value = TestState.LEFT_EYE_FINISHED

        if (isTablet) {
            controller.gameOverPad();
        }else{
            controller.gameOver()
        }
    }

    data class UIAdjustment(
        val eyeDistance: Int
    )

    enum class TestState {
        RIGHT_EYE_START, RIGHT_EYE_FINISHED,
        LEFT_EYE_START, LEFT_EYE_FINISHED
    }
}
