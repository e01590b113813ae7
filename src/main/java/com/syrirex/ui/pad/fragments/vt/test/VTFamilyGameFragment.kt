/*
 * Runs a two-eye vision test screen on a pad. An instruction panel shows first, then the test
 * waits for the user to start it with a gesture or a BLE message, then shows optotype levels and
 * collects swipe directions. The VisionTestController in VTStep6GameViewModel calls back into this
 * fragment through suspend functions for the start trigger, the direction input, the success
 * animation and the level display. Each of these bridges a UI listener to a coroutine with
 * suspendCoroutine. Test states observed from the ViewModel switch the panel between eyes. After
 * the left eye finishes, the fragment is replaced with VTFamilyOverFragment, which gets both eyes'
 * vision values. An MQTT broadcast received while the fragment is attached can close the hosting
 * activity.
 */
package com.syrirex.ui.pad.fragments.vt.test

import android.annotation.SuppressLint
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.gesture.GestureOverlayView
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

import com.syrirex.R
import com.syrirex.common.MTMode
import com.syrirex.common.VisionTestController
import com.syrirex.common.bleErrAutoTost
import com.syrirex.common.bleHelper
import com.syrirex.common.busLogoCaChe
import com.syrirex.common.handleException
import com.syrirex.common.mm
import com.syrirex.common.safeObserver
import com.syrirex.repo.data.EDirection
import com.syrirex.repo.data.UserInputGesture
import com.syrirex.repo.data.model.AEyeLevel
import com.syrirex.repo.data.model.AEyePadLevel
import com.syrirex.ui.mobile.fragments.vt.vtGame.VTStep6GameViewModel
import com.syrirex.ui.mobile.fragments.vt.vtGame.VTStep6GameViewModel.TestState
import com.syrirex.ui.mobile.fragments.vt.vtSteps.AEyeGestureDetector
import com.syrirex.ui.pad.fragments.vt.over.VTFamilyOverFragment
import com.syrirex.ui.view.AEyeVisionTestPadView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.lorretec.api.api.ReqMqttMessage

import javax.inject.Inject

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlin.math.roundToInt

import kotlinx.android.synthetic.main.fragment_vision_family_test.*

import org.koin.androidx.viewmodel.ext.android.viewModel

import timber.log.Timber

class VTFamilyGameFragment : Fragment() {

    @set:Inject
    internal lateinit var factory: ViewModelProvider.Factory
    /**
     * Set true by the first start trigger and reset to false when the right eye finishes, so the
     * next start wait needs a new trigger; swipes are ignored while it is false.
     */
    var isStarted = false
    private var isMeasurement = false
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_vision_family_test, container, false)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        val intentFilter = IntentFilter()
        intentFilter.addAction("com.syrirex.broadcast.mqtt")
        // Registered in onAttach and removed in onDetach, so the receiver lives as long as the
        // fragment is attached. Not exported, so only this app's broadcasts arrive.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.registerReceiver(broadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED)
        } else context.registerReceiver(broadcastReceiver, intentFilter)
    }

    override fun onDetach() {
        super.onDetach()
        context?.unregisterReceiver(broadcastReceiver)
    }

    @SuppressLint("SetTextI18n", "ResourceAsColor")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        isMeasurement = true
        // Initial state: the instruction panel is visible, the test view and the level labels are
        // hidden, and the prompt text for the first eye is set.
        instruction.visibility = View.VISIBLE
        eyeTestView.visibility = View.GONE
        currentLevel.visibility = View.GONE
        currentDecimalLevel.visibility = View.GONE
        textView30.text = "捂住左眼"
        // The placeholder image is shown while busLogoCaChe is loading into the image view.
        Glide.with(currentCheckedLevelPic1).load(busLogoCaChe)
            .apply(
                RequestOptions()
                    .placeholder(R.mipmap.image_right_test_nomal)

            )
            .into(currentCheckedLevelPic1)

        // The overlay takes touches but draws no gesture strokes, so swipes act as test input
        // without leaving a visible trace.
        gestureDetector?.let { gesture ->
            gesture.isEnabled = true
            gesture.isGestureVisible = false
        }
        bleErrAutoTost()
    }

    private val viewModel: VTStep6GameViewModel by viewModel()

    private val args: VTFamilyGameFragmentArgs by lazy {
        // Parsed on first use; arguments!! throws if the fragment was created without an arguments
        // bundle.
        VTFamilyGameFragmentArgs.fromBundle(arguments!!)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        viewModel.error.observe(this, safeObserver {
            context?.let { ctx -> ctx.handleException(it) }
        })

        viewModel.uiAdjustment.observe(this, safeObserver {
            // The eye distance less 24 is passed through mm, halved and rounded, then used as the
            // test view's side margin. For example, an eyeDistance of 64 gives mm(40f) times 0.5.
            setDistance(context!!.mm(it.eyeDistance - 24f).times(0.5f).roundToInt())
        })

        viewModel.testState.observe(this, safeObserver {
            when (it) {
                TestState.RIGHT_EYE_START -> {
                    isTestRight = true
                }
                // Resets the panel to the instruction for the other eye. Clearing isStarted makes
                // the controller's next suspendForUserTriggerStart wait for a fresh gesture or BLE
                // message.
                TestState.RIGHT_EYE_FINISHED -> {
                    instruction.visibility = View.VISIBLE
                    eyeTestView.visibility = View.GONE
                    currentLevel.visibility = View.GONE
                    currentDecimalLevel.visibility = View.GONE
                    textView30.text = "捂住右眼"
                    Glide.with(currentCheckedLevelPic1).load(busLogoCaChe)
                        .apply(
                            RequestOptions()
                                .placeholder(R.mipmap.image_right_test_nomal)

                        )
                        .into(currentCheckedLevelPic1)
                    isStarted = false
                }
                TestState.LEFT_EYE_START -> {
                    isTestRight = false

                }
                TestState.LEFT_EYE_FINISHED -> {
                    isMeasurement = false
                    // Hiding the overlay stops further input before the result screen replaces
                    // this fragment in nav_host_fragment. The left eye's vision is passed first,
                    // then the right.
                    gestureDetector.visibility = View.GONE
                    activity?.supportFragmentManager?.beginTransaction()?.replace(
                        R.id.nav_host_fragment,
                        VTFamilyOverFragment(viewModel.leftEyeLevel.vision, viewModel.rightEyeLevel.vision)
                    )?.commit()

                }
            }
        })
        // The controller is built here and its UI callbacks point at this fragment's suspend
        // functions. The callbacks and the test mode are all assigned before loadProfile is
        // called.
        viewModel.controller = VisionTestController(context!!)
        viewModel.controller.apply {
            this.uiWaitUserTrigger = ::suspendForUserTriggerStart
            this.uiWaitUserInput = ::suspendForUserInputDirection
            this.uiPlayAnimation = ::playAnimationIfNecessary
            this.uiShowLevel = ::showLevelStuff
            this.singleMeasurementResult = ::singleMeasurementResult
            this.testMode = args.testMode
        }
        viewModel.loadProfile(args.profileId, args.age)
    }

    @SuppressLint("SetTextI18n","ResourceAsColor")
    suspend fun singleMeasurementResult(isSuccessful: Boolean, level: AEyeLevel) {
        Timber.d("单次测量结果:: $isSuccessful")

    }

    /**
     * True from RIGHT_EYE_START until LEFT_EYE_START; read by moveToNextLetter and
     * playAnimationIfNecessary.
     */
    private var isTestRight = true


    override fun onStop() {
        super.onStop()
        // Interrupts any voice prompt when the screen stops, so audio does not carry on while the
        // screen is hidden.
        viewModel.interruptVoice()
    }

    @SuppressLint("ObsoleteSdkInt")
    private fun setDistance(distance: Int) {
        // The top margin is the pixel value of mm(4.0f). The distance goes to the end margin and
        // then the start margin; below API 17 the right and left margins are used instead.
        val margin = context!!.mm(4.0f).roundToInt()
        eyeTestView.apply {
            val tmpParams = layoutParams as ConstraintLayout.LayoutParams
            tmpParams.topMargin = margin
            when {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 -> {
                    tmpParams.marginEnd = distance
                }
                else -> {
                    tmpParams.rightMargin = distance
                }
            }
            // Reassigning layoutParams makes the view lay out again with the new margins.
            layoutParams = tmpParams
        }
        eyeTestView.apply {
            val tmpParams = layoutParams as ConstraintLayout.LayoutParams
            tmpParams.topMargin = margin
            when {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 -> {
                    tmpParams.marginStart = distance
                }
                else -> {
                    tmpParams.leftMargin = distance
                }
            }
            layoutParams = tmpParams
        }
    }

    /**
     * Called after each accepted direction so the test view advances to its next letter.
     */
    fun moveToNextLetter() {
        if (isTestRight) {
            eyeTestView.moveToNextLetter()
        } else {
            eyeTestView.moveToNextLetter()
        }
    }


    // Resumes once, on the first finished gesture or the first message from the BLE device
    suspend fun suspendForUserTriggerStart(): Unit = suspendCoroutine { continuation ->
        gestureDetector.addOnGestureListener(object : GestureOverlayView.OnGestureListener {
            init {
                // Registers the BLE callback when this listener is created. It is cleared once the
                // test starts, so a later message can neither resume this continuation again nor
                // reach the views after this screen is gone.
                bleHelper.setBleMsg(::bleMsg)
            }

            // The isStarted guard lets this resume the continuation at most once, and it also
            // removes the gesture listener so a later stroke cannot resume it again. The panel
            // switches to the test view on every call.
            private fun bleMsg(s: String) {
                if (!isStarted) {
                    gestureDetector.removeOnGestureListener(this)
                    bleHelper.setBleMsg(null)
                    isStarted = true
                    continuation.resume(Unit)
                }
                instruction.visibility = View.GONE
                eyeTestView.visibility = View.VISIBLE
            }

            // Same path as bleMsg: whichever trigger arrives first unhooks both sources and
            // resumes the start wait; a second resume of a continuation would throw.
            override fun onGestureEnded(overlay: GestureOverlayView?, event: MotionEvent?) {
                if (!isStarted) {
                    isStarted = true
                    gestureDetector.removeOnGestureListener(this)
                    bleHelper.setBleMsg(null)
                    continuation.resume(Unit)
                }
                instruction.visibility = View.GONE
                eyeTestView.visibility = View.VISIBLE
            }

            override fun onGesture(overlay: GestureOverlayView?, event: MotionEvent?) {

            }

            override fun onGestureCancelled(overlay: GestureOverlayView?, event: MotionEvent?) {

            }

            override fun onGestureStarted(overlay: GestureOverlayView?, event: MotionEvent?) {
            }
        })
    }

    /**
     * Each call installs a fresh touch listener and suspends until one non-tap gesture arrives
     * while isStarted is true. That gesture is returned to the controller.
     */
    suspend fun suspendForUserInputDirection(): (UserInputGesture) =
        suspendCoroutine { continuation ->
            gestureDetector.setOnTouchListener(AEyeGestureDetector(
                context!!) {
                // Taps are ignored, so the continuation stays pending until a directional gesture
                // comes.
                when (it) {
                    is UserInputGesture.Tap -> {
                    }
                    else -> {
                        if (isStarted) {
                            try {
                                // The listener is removed before resuming so that exactly one
                                // gesture is delivered per call. The next letter is shown only
                                // after the controller has been resumed.
                                gestureDetector.setOnTouchListener(null)
                                continuation.resume(it)
                                moveToNextLetter()
                            } catch (e: Exception) {
                                Timber.w("蓝牙导致有异常出现")
                            }
                        }
                    }
                }
            })
        }

    @SuppressLint("SetTextI18n")
    private fun showLevelStuff(level: AEyeLevel, directions: List<List<EDirection>>) {
        Timber.d("onLevelStart: $level")
        currentLevel.visibility = View.VISIBLE
        currentDecimalLevel.visibility = View.VISIBLE
        // The pad level is looked up by the AEyeLevel ordinal, so both enums must keep the same
        // order. For example, Level3 (ordinal 2) takes the third AEyePadLevel entry. A missing
        // entry throws an index error.
        val padLevel = AEyePadLevel.values()[level.ordinal]
        currentLevel.text = padLevel.vision.toString()
        currentDecimalLevel.text = padLevel.decimalVision.toString()
        eyeTestView
            .show(
                MTMode.values()[args.mtMode],
                level,
                padLevel.count,
                padLevel.inchSize,
                directions
            )
        // The view's drawable is cleared right after the new level is shown.
        eyeTestView.clearDrawable()
    }


    /**
     * Lazy, so onAttach and onDetach register and unregister the same receiver instance.
     */
    private val broadcastReceiver: BroadcastReceiver by lazy {
        object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (context == null || intent == null) {
                    return
                }
                when (intent.action) {
                    "com.syrirex.broadcast.mqtt" -> {
                        Timber.d("消息分发完毕")
                        // A missing or different extra is ignored.
                        val data = intent.getSerializableExtra("mqtt") as? ReqMqttMessage.Data ?: return
                        data.cmd?.let {
                            when (data.cmd!!) {
                                // Command 1 closes the test screen
                                1 -> {
                                    // The activity gets RESULT_CANCELED with an empty intent, then
                                    // finishes, which also ends this fragment.
                                    activity?.setResult(Activity.RESULT_CANCELED, Intent())
                                    activity?.finish()
                                }
                                else -> {
                                    Timber.e("mqtt 未知命令 暂不执行")
                                }
                            }
                        }
                    }
                }
            }
        }


    }

    private fun playAnimatorForSuccess(
        view: AEyeVisionTestPadView,
        level: AEyeLevel,
        onFinished: (Boolean) -> Unit
    ) {
        // Levels with an animation call onFinished(true) once the animation finishes. Level5,
        // Level7, Level9, Level11, Level13 and Level14 call onFinished(false) right away without
        // playing anything.
        when (level) {
            AEyeLevel.Level1 -> {
                view.playAnimation(R.mipmap.eagle_after_level1) {
                    onFinished(true)
                }
            }
            AEyeLevel.Level2 -> {
                view.playAnimation(R.mipmap.eagle_after_level2) {
                    onFinished(true)
                }
            }
            AEyeLevel.Level3 -> {
                view.playAnimation(R.mipmap.eagle_after_level3) {
                    onFinished(true)
                }
            }
            AEyeLevel.Level4 -> {
                view.playAnimation(R.mipmap.eagle_after_level4) {
                    onFinished(true)
                }
            }
            AEyeLevel.Level5 -> {
                onFinished(false)
            }
            AEyeLevel.Level6 -> {
                view.playAnimation(R.mipmap.eagle_after_level6) {
                    onFinished(true)
                }
            }
            AEyeLevel.Level7 -> {
                onFinished(false)
            }
            AEyeLevel.Level8 -> {
                view.playAnimation(R.mipmap.eagle_after_level8) {
                    onFinished(true)
                }
            }
            AEyeLevel.Level9 -> {
                onFinished(false)
            }
            AEyeLevel.Level10 -> {
                view.playAnimation(R.mipmap.eagle_after_level10) {
                    onFinished(true)
                }
            }
            AEyeLevel.Level11 -> {
                onFinished(false)
            }
            AEyeLevel.Level12 -> {
                view.playAnimation(R.mipmap.eagle_after_level12) {
                    onFinished(true)
                }
            }
            AEyeLevel.Level13 -> onFinished(false)
            AEyeLevel.Level14 -> onFinished(false)
        }
    }


    /**
     * Suspends the controller until playAnimatorForSuccess reports back and returns whether an
     * animation played. If the animation never invokes its callback, the coroutine stays
     * suspended.
     */
    suspend fun playAnimationIfNecessary(level: AEyeLevel): Boolean =
        suspendCoroutine { continuation ->
            if (isTestRight) {
                val view = eyeTestView
                playAnimatorForSuccess(view, level) {
                    continuation.resume(it)
                }
            } else {
                val view = eyeTestView
                playAnimatorForSuccess(view, level) {
                    continuation.resume(it)
                }
            }
        }
}
