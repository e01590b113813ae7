/*
 * Requests and releases audio focus for assistant-style playback. On Android O and later it uses
 * one AudioFocusRequest; below that it uses the deprecated stream-based calls with a shared
 * listener. requestAudioFocus runs its callback only when focus is granted at once. abandonFocus
 * gives focus back using the same request or listener object. Focus changes reported afterwards
 * are only logged.
 */
package com.syrirex.common

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import androidx.core.content.ContextCompat
import timber.log.Timber

class AudioRequester(context: Context) {

    /**
     * Construction throws if the system returns no AudioManager.
     */
    private val audioManager: AudioManager =
        ContextCompat.getSystemService(context, AudioManager::class.java)!!
    /**
     * Only initialised on O and later; every use sits behind the same SDK check, so older devices
     * never touch it.
     */
    private lateinit var audioFocusRequest: AudioFocusRequest

    // same instance for request and abandon, the audio manager matches listeners by identity
    private val focusChangeListener =
        AudioManager.OnAudioFocusChangeListener { handleFocusChange(it) }

    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // With delayed gain accepted, the system can answer AUDIOFOCUS_REQUEST_DELAYED instead
            // of failing while another app holds focus for a call or similar.
            audioFocusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(
                    AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ASSISTANT)
                        .setContentType(
                            AudioAttributes.CONTENT_TYPE_MUSIC
                        )
                        .build()
                )
                .setAcceptsDelayedFocusGain(true)
                .setOnAudioFocusChangeListener {
                    handleFocusChange(it)
                }
                .build()
        }
    }

    /**
     * Each change is only logged; nothing is paused, ducked or resumed here.
     */
    private fun handleFocusChange(focusChange: Int) {
        when (focusChange) {
            AudioManager.AUDIOFOCUS_GAIN -> {
                Timber.d("audio focus gain")

            }
            AudioManager.AUDIOFOCUS_LOSS -> {
                Timber.d("audio focus loss")

            }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                Timber.d("audio focus transient")

            }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                Timber.d("audio focus transient can duck")
            }
        }
    }

    /**
     * A delayed grant later arrives as AUDIOFOCUS_GAIN in handleFocusChange, which only logs it,
     * so success is not called in that case.
     */
    fun requestAudioFocus(success: () -> Unit) {
        val result =
            (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                audioManager.requestAudioFocus(audioFocusRequest)
            } else {
                @Suppress("DEPRECATION")
                audioManager.requestAudioFocus(
                    focusChangeListener,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN
                )
            })

        @Suppress("NON_EXHAUSTIVE_WHEN")
        when (result) {
            AudioManager.AUDIOFOCUS_REQUEST_FAILED -> {
                Timber.d("onAudioFocusFailed" )
            }
            AudioManager.AUDIOFOCUS_REQUEST_GRANTED -> {
                success()
            }
            AudioManager.AUDIOFOCUS_REQUEST_DELAYED -> {
                Timber.d("onAudioFocusDelayed" )
            }
            else -> {
                // Any result code other than the three handled above throws.
                throw IllegalStateException("Wrong AudioFocus Request Result")
            }
        }
    }

    /**
     * Must follow a request on the same instance, since focus is released by the identical request
     * object or listener.
     */
    fun abandonFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioManager.abandonAudioFocusRequest(audioFocusRequest)
        } else {
            @Suppress("DEPRECATION")
            audioManager.abandonAudioFocus(focusChangeListener)
        }
    }
}
