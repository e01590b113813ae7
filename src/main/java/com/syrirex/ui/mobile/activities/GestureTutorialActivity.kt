/*
 * Runs a gesture tutorial where the user swipes in the direction shown on the vision test view and
 * then makes a stop gesture, and each answer is checked against a stack of expected gestures.
 * Touches on the gesture panel go through AEyeGestureDetector to handleInputGesture and eatInput.
 * eatInput pops the expected gesture, plays a correct or wrong animation and sound, and schedules
 * moveToNext 1.5 seconds later. moveToNext peeks at the next expected gesture, navigates to its
 * fragment and redraws the test view, and the isChecked flag alternates between these two steps.
 * When the stack is empty the confirm button appears and touch input is detached.
 */
package com.syrirex.ui.mobile.activities

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.navigation.NavController
import androidx.navigation.Navigation

import anet.channel.util.Utils

import com.syrirex.R
import com.syrirex.common.VisionAssets
import com.syrirex.common.VoicePlayer
import com.syrirex.repo.data.EDirection
import com.syrirex.repo.data.UserInputGesture
import com.syrirex.ui.mobile.fragments.vt.vtSteps.AEyeGestureDetector
import com.syrirex.ui.view.AEyeButton
import com.syrirex.ui.view.AEyeVisionTestView
import com.umeng.message.PushAgent

import java.util.Stack
import java.util.concurrent.atomic.AtomicBoolean

import jp.wasabeef.blurry.Blurry

import timber.log.Timber

class GestureTutorialActivity : AppCompatActivity() {

    companion object {
        private const val LETTER_INCH_SIZE = 0.2f
    }

    /**
     * Built only on API 26 and above in onCreate, and every read of it is behind the same version
     * check, so older devices never touch the uninitialized property.
     */
    private lateinit var audioFocusRequest: AudioFocusRequest
    private lateinit var navController: NavController
    private lateinit var voicePlayer: VoicePlayer
    /**
     * Alternates between judging and advancing: eatInput flips it from false to true and
     * moveToNext flips it back, so a gesture that arrives during the 1.5 second feedback delay
     * fails the compareAndSet and is ignored.
     */
    private var isChecked = AtomicBoolean(false)

    private val audioManager: AudioManager by lazy {
        getSystemService(Context.AUDIO_SERVICE) as AudioManager
    }

    /**
     * Holds the delayed moveToNext posted by eatInput, and onDestroy clears it.
     */
    private val handler = Handler()
    /**
     * Used only on the pre-API 26 path, where the same listener instance must be passed to both
     * request and abandon.
     */
    private val focusChangeListener = AudioManager.OnAudioFocusChangeListener { focus -> handleFocusChange(focus) }
    /**
     * Pushed in reverse, so pops come out as UP, RIGHT, LEFT, DOWN, then Stop. After UP is popped,
     * moveToNext peeks RIGHT and takes the Up-to-Right navigation action, so this order must match
     * the action chain there.
     */
    private val expectedInputGestures = Stack<UserInputGesture>().apply {
        push(UserInputGesture.Stop)
        push(UserInputGesture.Direction(EDirection.DOWN))
        push(UserInputGesture.Direction(EDirection.LEFT))
        push(UserInputGesture.Direction(EDirection.RIGHT))
        push(UserInputGesture.Direction(EDirection.UP))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gesture_tutorial)
        PushAgent.getInstance(Utils.context).onAppStart()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioFocusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(
                            AudioAttributes.Builder()
                                    .setUsage(AudioAttributes.USAGE_ASSISTANT)
                                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                    .build()
                    )
                    .setAcceptsDelayedFocusGain(true)
                    .setOnAudioFocusChangeListener { focus ->
                        handleFocusChange(focus)
                    }
                    .build()
        }
        // Requires a navigation host with id nav_host_fragment in the layout that was just set.
        navController = Navigation.findNavController(this, R.id.nav_host_fragment)
        voicePlayer = VoicePlayer(this)

        val gesturePanel = findViewById<View>(R.id.gesture_panel)
        gesturePanel.setOnTouchListener(
                AEyeGestureDetector(this) {
                    handleInputGesture(it)
                }
        )

        val okIGotIt = findViewById<AEyeButton>(R.id.ok_i_got_it)
        okIGotIt.setOnClickListener {
            finish()
        }

        val vtTestView = findViewById<AEyeVisionTestView>(R.id.vt_test_view)
        // Shows the first letter pointing UP, which matches the first gesture to be popped.
        vtTestView.show(
                null, 1, LETTER_INCH_SIZE,
                listOf(listOf(EDirection.UP))
        )


        // click to exit
        findViewById<ImageView>(R.id.finish_tutorial).setOnClickListener {
            finish()
        }

        // request audio focus
        requestAudioFocus()
    }

    /**
     * Only logs the change; playback is not paused or ducked on loss.
     */
    private fun handleFocusChange(focus: Int) {
        when (focus) {
            AudioManager.AUDIOFOCUS_LOSS -> Timber.d("audio focus loss")
            AudioManager.AUDIOFOCUS_GAIN -> Timber.d("audio focus gain")
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> Timber.d("audio focus transient")
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> Timber.d("audio focus transient can duck")
        }
    }

    private fun requestAudioFocus(): Int {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioManager.requestAudioFocus(audioFocusRequest)
        } else {
            audioManager.requestAudioFocus(
                    focusChangeListener,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN
            )
        }
    }

    private fun handleInputGesture(actual: UserInputGesture) {
        // An empty stack means every step has been judged, so late input is dropped.
        if (expectedInputGestures.empty()) {
            return
        }
        // Taps return before eatInput, so they never use up a step.
        if (actual is UserInputGesture.Tap) return

        eatInput(actual)
    }

    private fun eatInput(actual: UserInputGesture) {
        if (isChecked.compareAndSet(false, true)) {
            // The expected gesture is popped whether the answer is right or wrong. For example,
            // swiping LEFT when RIGHT is expected shows the wrong feedback, removes RIGHT, and the
            // next step expects LEFT.
            val expect = expectedInputGestures.pop()
            val mBlurry = findViewById<AppCompatImageView>(R.id.blurry_capture)
            // Hides the blurred overlay that the Stop step puts over the test view.
            mBlurry.visibility = View.INVISIBLE
            Timber.d("expect($expect) actual($actual)")
            if (expect is UserInputGesture.Direction) {
                if (actual is UserInputGesture.Direction &&
                        expect.direction == actual.direction
                ) {
                    showCorrect()
                } else {
                    showWrong()
                }
            } else if (expect is UserInputGesture.Stop) {
                // During the Stop step, any swipe direction counts as wrong.
                if (actual !is UserInputGesture.Stop) {
                    showWrong()
                } else {
                    showCorrect()
                }
            }

            // The delay lets the feedback animation and sound play before the next step. isChecked
            // stays true until moveToNext runs, which blocks further input.
            handler.postDelayed({
                moveToNext()
            }, 1500)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops any pending moveToNext so it cannot navigate or touch views after the activity is
        // destroyed.
        handler.removeCallbacksAndMessages(null)
        voicePlayer.stop()
        // The release must match the API path used in requestAudioFocus.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioManager.abandonAudioFocusRequest(audioFocusRequest)
        } else {
            audioManager.abandonAudioFocus(focusChangeListener)
        }
    }

    private fun moveToNext() {
        // This is reached after the Stop gesture is judged, because that pop empties the stack.
        if (expectedInputGestures.empty()) {
            // finished
            onTutorialFinished()
            return
        }

        // This only proceeds if eatInput set the flag, which resets it so the next gesture can be
        // judged.
        if (isChecked.compareAndSet(true, false)) {
            voicePlayer.stop()
            val vtTestView = findViewById<AEyeVisionTestView>(R.id.vt_test_view)
            vtTestView.clearDrawable()
            // Peeks instead of popping, so the gesture stays on the stack for eatInput to pop and
            // compare.
            val expect = expectedInputGestures.peek()
            Timber.d("move to next: $expect")
            if (expect is UserInputGesture.Direction) {
                when (expect.direction) {
                    EDirection.UP -> {
                        navController.navigate(R.id.tutorialGestureUpFragment)
                    }
                    EDirection.RIGHT -> {
                        navController.navigate(
                                R.id.action_tutorialGestureUpFragment_to_tutorialGestureRightFragment
                        )
                        vtTestView.show(
                                null, 1, LETTER_INCH_SIZE,
                                listOf(listOf(EDirection.RIGHT))
                        )
                    }
                    EDirection.LEFT -> {
                        navController.navigate(
                                R.id.action_tutorialGestureRightFragment_to_tutorialGestureLeftFragment
                        )
                        vtTestView.show(
                                null, 1, LETTER_INCH_SIZE,
                                listOf(listOf(EDirection.LEFT))
                        )
                    }
                    EDirection.DOWN -> {
                        navController.navigate(
                                R.id.action_tutorialGestureLeftFragment_to_tutorialGestureDownFragment
                        )
                        vtTestView.show(
                                null, 1, LETTER_INCH_SIZE,
                                listOf(listOf(EDirection.DOWN))
                        )
                    }
                    else -> {}
                }
            } else if (expect is UserInputGesture.Stop) {
                // The Stop step still draws a RIGHT letter, then covers it with a blurred capture
                // of the test view. eatInput hides that capture on the next gesture.
                navController.navigate(R.id.action_tutorialGestureDownFragment_to_tutorialGestureStopFragment)
                vtTestView.show(
                        null, 1, LETTER_INCH_SIZE,
                        listOf(listOf(EDirection.RIGHT))
                )
                // Captures the test view as it is currently drawn into the blurry_capture image
                // view.
                Blurry.with(this)
                        .capture(findViewById<AEyeVisionTestView>(R.id.vt_test_view))
                        .into(findViewById(R.id.blurry_capture))
                val mBlurry = findViewById<AppCompatImageView>(R.id.blurry_capture)
                mBlurry.visibility = View.VISIBLE
            }
        } else {
            Timber.e("move to next fail")
        }
    }

    private fun onTutorialFinished() {
        Timber.d("tutorial finished")
        val okIGotIt = findViewById<AEyeButton>(R.id.ok_i_got_it)
        // Clicking the revealed button finishes the activity.
        okIGotIt.visibility = View.VISIBLE
        val gesturePanel = findViewById<View>(R.id.gesture_panel)
        // Removing the detector stops any further gestures from reaching handleInputGesture.
        gesturePanel.setOnTouchListener(null)
    }

    private fun showWrong() {
        Timber.d("show wrong")
        val vtTestView = findViewById<AEyeVisionTestView>(R.id.vt_test_view)
        // The completion callback is empty, so nothing waits for the animation to end.
        vtTestView.playAnimation(R.mipmap.gesture_tutorial_wrong) {
        }
        // The error sound plays over any sound left from the previous step, because voicePlayer is
        // only stopped in moveToNext and onDestroy.
        voicePlayer.play(VisionAssets.error)
    }

    private fun showCorrect() {
        Timber.d("show correct")
        val vtTestView = findViewById<AEyeVisionTestView>(R.id.vt_test_view)
        vtTestView.playAnimation(R.mipmap.gesture_tutorial_correct) {
        }
        voicePlayer.play(VisionAssets.afterLevel2)
    }
}
