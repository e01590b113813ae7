/*
 * Plays one help video full screen with ExoPlayer and, when playback ends, shows an end panel
 * whose buttons replay the video, open the steps screen or show a toast. onCreate sets up the
 * window, attaches a listener that mostly logs and sets playWhenReady, but loading waits for
 * onResume, which prepares the media source inside the audio-focus callback and seeks back to a
 * saved position. The shared `position` field carries the playback point from onPause to the next
 * onResume. onStop stops the player, so each resume prepares again, and onDestroy abandons focus
 * and releases the player for good.
 */
package com.syrirex.ui.mobile.activities

import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import anet.channel.util.Utils
import com.syrirex.R
import com.syrirex.common.AudioRequester
import com.syrirex.common.setWindowBrightness
import com.syrirex.common.toast
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.umeng.message.PushAgent
import kotlinx.android.synthetic.main.activity_first_use.*
import timber.log.Timber

class HelpVideoPlayActivity : AppCompatActivity() {

    /**
     * Created on first use with this activity as context; onResume requests focus through it and
     * onDestroy abandons it.
     */
    private val audioRequester by lazy { AudioRequester(this) }
    /**
     * Stays C.TIME_UNSET until the first onPause, and while unset onResume skips the seek; for
     * example, pausing at 42000 ms makes the next resume seek to 42000 ms.
     */
    private var position: Long = C.TIME_UNSET
    /**
     * Created on first access in onCreate and released in onDestroy, so nothing may touch it after
     * the activity is destroyed.
     */
    private val player: ExoPlayer by lazy { SimpleExoPlayer.Builder(this).build() }
    /**
     * The user agent is built from the app name string and sent with the HTTP requests the
     * progressive source makes.
     */
    private val dataSourceFactory by lazy {
        DefaultDataSourceFactory(
            this,
            Util.getUserAgent(
                this,
                getString(R.string.app_name)
            )
        )
    }
    private val extractorsFactory = DefaultExtractorsFactory()
    /**
     * Built once and reused by every prepare in onResume; the URL is the "app.media" system
     * property, or the built-in base if it is unset, with the file name appended directly, so the
     * base must end with a slash.
     */
    private val mediaSource: MediaSource by lazy {
        ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory).createMediaSource(
            Uri.parse(System.getProperty("app.media", "https://resources.app-vendor.example/") + "android_help.mp4")
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // hide the status bar
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_first_use)
        // keep screen on
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Forces full brightness for this window while the video screen is shown.
        setWindowBrightness(this, 1.0f)
        PushAgent.getInstance(Utils.context).onAppStart()
        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        this.volumeControlStream = AudioManager.STREAM_MUSIC
        playerView.hideController()
        playerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FILL
        playerView.setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING)
        playerView.player = player.apply {
            addListener(object : Player.EventListener {
                override fun onTimelineChanged(
                    timeline: Timeline?,
                    manifest: Any?,
                    reason: Int
                ) {
                    Timber.d("onTimelineChanged")
                }

                override fun onRepeatModeChanged(repeatMode: Int) {
                    Timber.d("onRepeatModeChanged")
                }

                override fun onSeekProcessed() {
                    Timber.d("onSeekProcessed")
                }

                override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters?) {
                    Timber.d("onPlaybackParametersChanged")
                }

                override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {
                    Timber.d("onShuffleModeEnabledChanged")
                }

                override fun onPlayerError(error: ExoPlaybackException?) {
                    Timber.d("onPlayerError")
                }

                override fun onPositionDiscontinuity(reason: Int) {
                    Timber.d("onPositionDiscontinuity")
                }

                override fun onLoadingChanged(isLoading: Boolean) {
                    Timber.d("onLoadingChanged")
                }

                override fun onTracksChanged(
                    trackGroups: TrackGroupArray?,
                    trackSelections: TrackSelectionArray?
                ) {
                    Timber.d("onTracksChanged")
                }

                // Only STATE_ENDED changes the UI; STATE_READY is deliberately a no-op and idle
                // and buffering are only logged.
                override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                    when (playbackState) {
                        Player.STATE_IDLE -> {
                            Timber.d("player idle")
                        }

                        Player.STATE_BUFFERING -> {
                            Timber.d("player buffering")
                        }

                        Player.STATE_READY -> {
                        }

                        // The panel stays visible until the repeat button hides it.
                        Player.STATE_ENDED -> {
                            endPanel.visibility = View.VISIBLE
                        }
                    }
                }
            })
        }
        // Seeking to 0 and setting playWhenReady restarts playback without preparing again,
        // because the player is still prepared after reaching the end.
        repeatBtn.setOnClickListener {
            player.apply {
                seekTo(0)
                playWhenReady = true
            }
            endPanel.visibility = View.GONE
        }
        vtBtn.setOnClickListener {
            startActivity(Intent(this, VTStepsActivity::class.java))
        }
        shareBtn.setOnClickListener {
            toast("SHARE")
        }
        // Set before any prepare, so playback starts as soon as onResume prepares the source and
        // it becomes ready.
        player.apply {
            playWhenReady = true
        }
    }


    override fun onPause() {
        super.onPause()
        // Saved here because onStop follows and stop() discards the loaded media.
        position = player.currentPosition
    }


    override fun onResume() {
        super.onResume()
        // Both the prepare and the seek run only inside the focus callback; they must run on every
        // resume because onStop has left the player stopped.
        audioRequester.requestAudioFocus {
            player.prepare(mediaSource)
            if (position != C.TIME_UNSET) player.seekTo(position)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        audioRequester.abandonFocus()
        // Focus is abandoned first, then the player is released and cannot be prepared again.
        player.release()
    }

    override fun onStop() {
        super.onStop()
        player.stop()
    }
}
