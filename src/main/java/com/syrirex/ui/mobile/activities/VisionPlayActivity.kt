/*
 * Plays one help video fullscreen with ExoPlayer and keeps the screen on. The player and its media
 * source are built lazily and live as long as the activity. onResume runs the load step through
 * the audio requester: it loads the source, prepares it and seeks back to the last position.
 * onStop stops playback, and onDestroy gives up focus and releases the player. The video address
 * is the app.media system property, or its default, followed by the file name.
 */
package com.syrirex.ui.mobile.activities

import android.media.AudioManager
import android.net.Uri
import android.os.Bundle
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import anet.channel.util.Utils
import com.syrirex.R
import com.syrirex.common.AudioRequester
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.umeng.message.PushAgent
import kotlinx.android.synthetic.main.activity_vision_play.*

/**
 * Plays the vision video from the score help page, fullscreen; "back" closes it.
 */
class VisionPlayActivity : AppCompatActivity() {

    // Each of the three lazy values is first read in onCreate or onResume, so it is built only
    // once the activity is a usable context.
    private val audioRequester by lazy { AudioRequester(this) }

    private val player by lazy { SimpleExoPlayer.Builder(this).build() }

    private val mediaSource by lazy {
        ProgressiveMediaSource.Factory(
            DefaultDataSourceFactory(this, Util.getUserAgent(this, getString(R.string.app_name)))
        ).createMediaSource(MediaItem.fromUri(Uri.parse(System.getProperty("app.media", "https://resources.app-vendor.example/") + "android_help.mp4")))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The fullscreen flag is set before super.onCreate and before the content view is
        // attached.
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vision_play)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        PushAgent.getInstance(Utils.context).onAppStart()
        // Hardware volume keys then change the media stream the video plays on.
        volumeControlStream = AudioManager.STREAM_MUSIC
        playerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
        playerView.setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING)
        playerView.player = player
        // Playback starts by itself as soon as onResume has prepared the source.
        player.playWhenReady = true
        back.setOnClickListener { finish() }
    }

    override fun onResume() {
        super.onResume()
        audioRequester.requestAudioFocus {
            // Prepared again on each resume because onStop stops the player; the position is kept.
            val position = player.currentPosition
            // Passing false keeps the player's position, and the seekTo then restores the value
            // read above, for example 42000 ms after a stop at 42 s.
            player.setMediaSource(mediaSource, false)
            player.prepare()
            player.seekTo(position)
        }
    }

    override fun onStop() {
        super.onStop()
        // Stopping, not only pausing, drops the loaded media while the screen is hidden; onResume
        // loads it again.
        player.stop()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Focus is returned before the player is released, because the activity is ending and the
        // player cannot be used after release.
        audioRequester.abandonFocus()
        player.release()
    }
}
