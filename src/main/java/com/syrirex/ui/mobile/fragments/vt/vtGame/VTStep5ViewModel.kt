/*
 * Loads a profile by id into LiveData inside launchTask and wraps a VoicePlayer built from the
 * application context to play or stop one prompt.
 */
package com.syrirex.ui.mobile.fragments.vt.vtGame

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.syrirex.common.UIViewModel
import com.syrirex.common.VisionAssets
import com.syrirex.common.VoicePlayer
import com.syrirex.common.asLiveData
import com.syrirex.repo.ProfileRepo
import com.syrirex.repo.data.entities.Profile
import kotlinx.coroutines.Job

class VTStep5ViewModel(applicationContext: Context,
                       private val profileRepo: ProfileRepo
) : UIViewModel() {
    private val voicePlayer = VoicePlayer(applicationContext)


    private val _profile = MutableLiveData<Profile>()
    val profile: LiveData<Profile> = _profile.asLiveData()

    fun loadProfile(profileId:Long): Job = launchTask {
        _profile.value = profileRepo.getProfileById(profileId)
    }

    /**
     * Plays the prompt inside launchTask and returns its Job. Stopping goes straight to the
     * player.
     */
    fun playVoice(): Job = launchTask {
        voicePlayer.play(VisionAssets.wearGlass)
    }

    fun stopVoice(){
        voicePlayer.stop()
    }
}
