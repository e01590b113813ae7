package com.syrirex.common

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri

/**
 * Plays one voice clip at a time; a new clip stops the one playing.
 */
class VoicePlayer(private val context: Context) {
    private var player: MediaPlayer? = null

    fun play(clip: Uri) {
        stop()
        player = MediaPlayer.create(context, clip)?.apply {
            setOnCompletionListener { stop() }
            start()
        }
    }

    fun stop() {
        player?.release()
        player = null
    }
}
