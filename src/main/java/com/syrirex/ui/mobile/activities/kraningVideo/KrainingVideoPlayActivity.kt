/*
 * Plays one fixed training video fullscreen with ExoPlayer and reports completion through the view
 * model. The player, data source and media source are built lazily. onCreate wires the listener
 * and view, and onResume prepares the source and seeks back to the position saved in onPause once
 * audio focus is requested. onStop stops the player, so every resume prepares again. When playback
 * reaches STATE_ENDED, the patient id from the intent goes to markTrainingCompleted, and a true
 * result shows the end panel. Until playback has ended, back presses ask for confirmation.
 */
package com.syrirex.ui.mobile.activities.kraningVideo

import android.media.AudioManager
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.WindowManager

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer

import anet.channel.util.Utils

import com.syrirex.R
import com.syrirex.common.AudioRequester
import com.syrirex.common.setWindowBrightness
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

import kotlinx.android.synthetic.main.activity_video_play.*

import org.koin.androidx.viewmodel.ext.android.viewModel

import timber.log.Timber

class KrainingVideoPlayActivity : AppCompatActivity() {

    /**
     * Resolved through Koin's viewModel delegate, so the instance is tied to this activity's
     * lifecycle.
     */
    private val mViewModel by viewModel<KrainingVideoModel>()

    private val audioRequester by lazy { AudioRequester(this) }

    companion object {
        /**
         * Intent extra key for the id passed to markTrainingCompleted. It is read as a Long and
         * falls back to 0 when absent.
         */
        const val PATIENT_ID = "patient id"
    }

    /**
     * Playback position in milliseconds, captured in onPause. C.TIME_UNSET means no pause has
     * happened yet, so onResume starts from the beginning without seeking.
     */
    private var position: Long = C.TIME_UNSET

    /**
     * Mirrors the last state reported by the listener. It starts as STATE_READY rather than ENDED,
     * so a back press before any callback still shows the exit dialog.
     */
    private var playbackState = Player.STATE_READY

    private val player: ExoPlayer by lazy {
        SimpleExoPlayer.Builder(this).build()
    }

    private val dataSourceFactory by lazy {
        DefaultDataSourceFactory(this, Util.getUserAgent(this, getString(R.string.app_name)))
    }

    private val extractorsFactory = DefaultExtractorsFactory()

    /**
     * The URL is the app.media system property, or a default base, followed by the video file
     * name. The URL is first built when onResume prepares the player.
     */
    private val mediaSource: MediaSource by lazy {
        ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory)
                .createMediaSource(Uri.parse(System.getProperty("app.media", "https://media.example/") + "android_kraing_video.MP4"))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Fullscreen is requested before the content view is attached.
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_video_play)

        PushAgent.getInstance(Utils.context).onAppStart()

        volumeControlStream = AudioManager.STREAM_MUSIC

        // 禁止息屏
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // 调整亮度到最高
        setWindowBrightness(this, 1f)

        playerView.hideController()

        // 设置播放器的缩放模式
        playerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FILL

        playerView.setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING)

        // Set up player
        player.let { player ->

            player.addListener(object : Player.EventListener {
                override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters?) {
                    Timber.d("onPlaybackParametersChanged")
                }

                override fun onSeekProcessed() {
                    Timber.d("onSeekProcessed")
                }

                override fun onTracksChanged(trackGroups: TrackGroupArray?, trackSelections: TrackSelectionArray?) {
                    Timber.d("onTracksChanged")
                }

                override fun onPlayerError(error: ExoPlaybackException?) {
                    Timber.d("onPlayerError")
                }

                override fun onLoadingChanged(isLoading: Boolean) {
                    Timber.d("onLoadingChanged")
                }

                override fun onPositionDiscontinuity(reason: Int) {
                    Timber.d("onPositionDiscontinuity")
                }

                override fun onRepeatModeChanged(repeatMode: Int) {
                    Timber.d("onRepeatModeChanged")
                }

                override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {
                    Timber.d("onShuffleModeEnabledChanged")
                }

                override fun onTimelineChanged(timeline: Timeline?, manifest: Any?, reason: Int) {
                    Timber.d("onTimelineChanged")
                }

                override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {

                    // Qualified with the activity because the callback parameter shadows the field
                    // of the same name.
                    this@KrainingVideoPlayActivity.playbackState = playbackState

                    when (playbackState) {
                        Player.STATE_IDLE -> {
                            Timber.d("player idle")
                        }
                        Player.STATE_BUFFERING -> Timber.d("player buffering")

                        Player.STATE_READY -> {
                        }

                        Player.STATE_ENDED -> {

                            // Reached each time the player enters STATE_ENDED. The result comes
                            // back through markTraining.
                            mViewModel.markTrainingCompleted(intent.getLongExtra(PATIENT_ID, 0L))

                        }
                    }
                }
            })

            // Binds the surface and controls to the lazily created player; this is also the first
            // access that builds it.
            playerView.setPlayer(player)

            // 关闭
            back.setOnClickListener {
                finish()
            }

            // Playback begins on its own as soon as prepare in onResume makes the player ready.
            player.setPlayWhenReady(true)
        }

        // 播放完成
        mViewModel.markTraining.observe(this, Observer {
            // Skips a null value, since LiveData of Boolean can emit null.
            it ?: return@Observer

            // A false result (the API call failed) leaves the panel hidden, and nothing retries.
            if (it) {
                endPanel.visibility = View.VISIBLE
            }
        })
    }

    override fun onPause() {
        super.onPause()
        // Saved here so onResume can seek back after onStop has reset the player.
        position = player.currentPosition
    }

    override fun onResume() {
        super.onResume()
        // Preparing and seeking run inside the focus callback, so playback only starts from there.
        audioRequester.requestAudioFocus {
            player.prepare(mediaSource)
            if (position != C.TIME_UNSET) {
                player.seekTo(position)
            }
        }
    }

    override fun onBackPressed() {
        // Playback is unfinished, so the user must confirm: the positive button keeps training,
        // and the negative one closes the activity.
        if (playbackState != Player.STATE_ENDED) {
            AlertDialog.Builder(this).setMessage("你还未完成训练，是否中途退出？")
                    .setPositiveButton("继续训练") { dialog, _ ->
                        dialog.dismiss()
                    }
                    .setNegativeButton("不练了") { dialog, _ ->
                        dialog.dismiss()
                        finish()
                    }
                    .show()

        } else {
            // After the video has ended, the back press closes normally without asking.
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Focus is given up before the player is released. After release, the player cannot be
        // prepared again.
        audioRequester.abandonFocus()
        player.release()
    }

    override fun onStop() {
        super.onStop()
        // Stopping drops the prepared media, which is why onResume prepares the source again.
        player.stop()
    }
}
