/*
 * Runs a two-phase pad vision test, right eye then left, by wiring this fragment's UI into a
 * VisionTestController held by VTStep6GameViewModel. The controller drives the test through
 * suspend callbacks. It waits for a start trigger from a gesture or a BLE message, shows each
 * level's letters, waits for a direction swipe and may play an animation. testState updates from
 * the view model switch the screen between the instruction view and the test view, and after the
 * left eye they may open VTFirmOverFragment with both results. An MQTT broadcast, registered from
 * attach to detach, can cancel and close the host activity.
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
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.updateLayoutParams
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
import com.syrirex.ui.mobile.fragments.vt.vtSteps.AEyeGestureDetector
import com.syrirex.ui.pad.fragments.vt.over.VTFirmOverFragment
import com.syrirex.ui.view.AEyeVisionTestPadView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.lorretec.api.api.ReqMqttMessage
import javax.inject.Inject
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlin.math.roundToInt
import org.koin.androidx.viewmodel.ext.android.viewModel
import timber.log.Timber

class VTFirmGameFragment : Fragment() {
    @set:Inject
    internal lateinit var factory: ViewModelProvider.Factory
    /**
     * Set when the view is created and cleared when the left eye finishes.
     */
    private var isMeasurement: Boolean = false
    /**
     * Shared by the start-trigger wait and the swipe handling. It stays false until a start
     * trigger arrives for the current eye and is reset when the right eye finishes.
     */
    var isStarted = false
    private val viewModel: VTStep6GameViewModel by viewModel()
    /**
     * Built on first use from the fragment arguments; the !! throws if the fragment was created
     * without arguments.
     */
    private val args: VTFirmGameFragmentArgs by lazy {
        VTFirmGameFragmentArgs.fromBundle(arguments!!)
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_vision_frim_test, container, false)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // The receiver is registered in onAttach and unregistered in onDetach. Both must stay
        // paired, because unregistering a receiver that was never registered throws
        // IllegalArgumentException. Not exported, so only this app's broadcasts arrive.
        val filter = IntentFilter().also {
            it.addAction("com.syrirex.broadcast.mqtt")
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.registerReceiver(broadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else context.registerReceiver(broadcastReceiver, filter)
    }

    override fun onDetach() {
        super.onDetach()
        context?.unregisterReceiver(broadcastReceiver)
    }

    // MQTT 总线消息接收处
    private val broadcastReceiver by lazy {
        // Created lazily on first access in onAttach, so onDetach passes this same instance to
        // unregisterReceiver.
        object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (context == null || intent == null) {
                    return
                }
                when (intent.action) {
                    "com.syrirex.broadcast.mqtt" -> {
                        Timber.d("消息分发完毕")
                        // A missing or different extra is ignored.
                        val mqttData =
                            intent.getSerializableExtra("mqtt") as? ReqMqttMessage.Data ?: return

                        // A null cmd is ignored. cmd 0x01 closes the host activity with
                        // RESULT_CANCELED and an empty Intent, and any other value is only logged.
                        mqttData.cmd?.let {
                            when (it) {
                                0x01 -> {
                                    // 关闭当前的采集
                                    activity?.let {
                                        it.setResult(Activity.RESULT_CANCELED, Intent())
                                        it.finish()
                                    }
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


    @SuppressLint("SetTextI18n", "ResourceAsColor")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        isMeasurement = true
        // Shows name/grade/class, so name A, grade 3 and class 2 give A/3/2. A null or empty name
        // leaves the label blank whatever the grade fields hold.
        requireView().findViewById<androidx.appcompat.widget.AppCompatTextView>(R.id.studentClass).text = if (args.name.isNullOrEmpty() ) {
            ""
        } else {
        args.name + "/" + args.gradeName + "/" + args.gradeClassName}
        requireView().findViewById<androidx.appcompat.widget.AppCompatTextView>(R.id.studentClass).visibility = View.VISIBLE
        // The screen starts on the right-eye instruction view. The test view and level labels stay
        // hidden until a start trigger in suspendForUserTriggerStart swaps them in.
        requireView().findViewById<androidx.appcompat.widget.AppCompatTextView>(R.id.detectionStatus).text = "等待开始右眼测量..."
        requireView().findViewById<ConstraintLayout>(R.id.instruction).visibility = View.VISIBLE
        requireView().findViewById<AEyeVisionTestPadView>(R.id.eyeTestView).visibility = View.GONE
        requireView().findViewById<androidx.appcompat.widget.AppCompatTextView>(R.id.currentLevel).visibility = View.GONE
        requireView().findViewById<androidx.appcompat.widget.AppCompatTextView>(R.id.currentDecimalLevel).visibility = View.GONE
        requireView().findViewById<androidx.appcompat.widget.AppCompatTextView>(R.id.detectionStatus).setTextColor(
            resources.getColor(
                R.color.green
            )
        )
        requireView().findViewById<TextView>(R.id.textView30).text = "捂住左眼"
        requireView().findViewById<TextView>(R.id.textView31).text = "任意按键开始右眼测量"


        // busLogoCaChe is loaded into the side picture, with the right-eye image as placeholder
        // while it loads; RIGHT_EYE_FINISHED repeats this with the left-eye image.
        Glide.with(requireView().findViewById<ImageView>(R.id.currentCheckedLevelPic1)).load(busLogoCaChe).apply(
            RequestOptions().placeholder(R.mipmap.image_right_test_nomal)).into(requireView().findViewById<ImageView>(R.id.currentCheckedLevelPic1))
        // The overlay is enabled but draws no gesture strokes, so it acts only as the touch
        // surface for start triggers and direction swipes.
        requireView().findViewById<GestureOverlayView>(R.id.gestureDetector).also {
            it?.isEnabled = true
            it?.isGestureVisible = false
        }

        bleErrAutoTost()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Each observer uses this fragment as its lifecycle owner. Errors reach handleException
        // only while a context is attached.
        viewModel.error.observe(this, safeObserver {
            context?.let { context -> context.handleException(it) }
        })

        viewModel.uiAdjustment.observe(this, safeObserver {
            // The margin is half of mm(eyeDistance - 24), rounded. For example, eyeDistance 64
            // passes 40f to mm, and that result is halved and rounded to an Int before setDistance
            // applies it.
            val margin = (context!!.mm(it.eyeDistance - 24f) * .5f).roundToInt()
            setDistance(margin)
        })

        viewModel.testState.observe(this, safeObserver {
            when (it) {
                // RIGHT_EYE_START and LEFT_EYE_START only switch isTestRight; the screen changes
                // come from the start-trigger callbacks.
                VTStep6GameViewModel.TestState.RIGHT_EYE_START -> {
                    isTestRight = true
                }
                // Returns the screen to the instruction view, now for the left eye, and clears
                // isStarted. The next suspendForUserTriggerStart can then be resumed by a new
                // gesture or BLE message, and swipes are ignored until it is.
                VTStep6GameViewModel.TestState.RIGHT_EYE_FINISHED -> {

                    requireView().findViewById<ConstraintLayout>(R.id.instruction).visibility = View.VISIBLE
                    requireView().findViewById<AEyeVisionTestPadView>(R.id.eyeTestView).visibility = View.GONE
                    requireView().findViewById<androidx.appcompat.widget.AppCompatTextView>(R.id.currentLevel).visibility = View.GONE
                    requireView().findViewById<androidx.appcompat.widget.AppCompatTextView>(R.id.currentDecimalLevel).visibility = View.GONE
                    requireView().findViewById<TextView>(R.id.textView30).text = "捂住右眼"
                    requireView().findViewById<TextView>(R.id.textView31).text = "任意按键开始左眼测量"
                    Glide.with(requireView().findViewById<ImageView>(R.id.currentCheckedLevelPic1)).load(busLogoCaChe).apply(
                        RequestOptions().placeholder(R.mipmap.image_left_test_nomal)).into(requireView().findViewById<ImageView>(R.id.currentCheckedLevelPic1))
                    requireView().findViewById<androidx.appcompat.widget.AppCompatTextView>(R.id.detectionStatus).text = "等待开始左眼测量..."
                    requireView().findViewById<androidx.appcompat.widget.AppCompatTextView>(R.id.detectionStatus).setTextColor(
                        resources.getColor(
                            R.color.green
                        )
                    )
                    isStarted = false
                }
                VTStep6GameViewModel.TestState.LEFT_EYE_START -> {
                    isTestRight = false
                }
                // Only a profileId of -1 leads to the result screen. The overlay is hidden and the
                // nav host content is replaced by VTFirmOverFragment, given the left vision and
                // then the right. For any other id nothing beyond clearing isMeasurement happens
                // here.
                VTStep6GameViewModel.TestState.LEFT_EYE_FINISHED -> {
                    isMeasurement = false
                    if (args.profileId == -1L) {
                        requireView().findViewById<GestureOverlayView>(R.id.gestureDetector).visibility = View.GONE
                        activity?.supportFragmentManager?.beginTransaction()?.replace(
                            R.id.nav_host_fragment,
                            VTFirmOverFragment(viewModel.leftEyeLevel.vision, viewModel.rightEyeLevel.vision)
                        )?.commit()
                    }
                }
            }
        })

        // The controller gets its UI hooks and test mode after the observers are set up and before
        // loadProfile is called with the profile id and age. context!! throws if the fragment is
        // detached.
        viewModel.controller = VisionTestController(context!!)
        viewModel.controller.apply {
            uiWaitUserTrigger = ::suspendForUserTriggerStart
            uiWaitUserInput = ::suspendForUserInputDirection
            uiPlayAnimation = ::playAnimationIfNecessary
            uiShowLevel = ::showLevelStuff
            singleMeasurementResult=::singleMeasurementResult
            testMode = args.testMode
        }

        viewModel.loadProfile(args.profileId, args.age)

    }


    /**
     * Hooked to the controller as singleMeasurementResult; it only logs whether the measurement
     * succeeded.
     */
    @SuppressLint("SetTextI18n", "ResourceAsColor")
    suspend fun singleMeasurementResult(isSuccessful: Boolean, level:AEyeLevel) {
        Timber.d("单次测量结果:: " + isSuccessful)
    }

    override fun onStop() {
        super.onStop()
        // Stops the view model's voice output once the fragment is no longer visible.
        viewModel.interruptVoice()
    }

    @SuppressLint("ObsoleteSdkInt")
    private fun setDistance(distance: Int) {

        // Both updates give eyeTestView a top margin from mm(4f) and the computed distance on one
        // side. Relative start and end margins are used from API 17 on, and left and right margins
        // before that.
        val top = context!!.mm(4f).roundToInt()
        requireView().findViewById<AEyeVisionTestPadView>(R.id.eyeTestView).updateLayoutParams<ConstraintLayout.LayoutParams> {
            topMargin = top
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                marginEnd = distance
            } else {
                rightMargin = distance
            }
        }
        requireView().findViewById<AEyeVisionTestPadView>(R.id.eyeTestView).updateLayoutParams<ConstraintLayout.LayoutParams> {
            topMargin = top
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                marginStart= distance
            } else {
                leftMargin = distance
            }
        }
    }
    /**
     * Tracks which eye is under test; the testState observer sets it on RIGHT_EYE_START and
     * LEFT_EYE_START.
     */
    private var isTestRight = true
    /**
     * Advances the pad view to its next letter; it is called after each accepted direction swipe.
     */
    fun moveToNextLetter() {
        if (isTestRight) {
            requireView().findViewById<AEyeVisionTestPadView>(R.id.eyeTestView).moveToNextLetter()
        } else {
            requireView().findViewById<AEyeVisionTestPadView>(R.id.eyeTestView).moveToNextLetter()

        }
    }

    /**
     * 在测验前，等待测受检者开始触发手势
     */
    private suspend fun suspendForUserTriggerStart() {
        // Two sources can start a measurement: a BLE message or the end of a touch gesture.
        // isStarted makes only the first one resume the continuation, because resuming it twice
        // throws IllegalStateException. Both are unhooked once the measurement starts.
        suspendCoroutine<Unit> { cont ->
            requireView().findViewById<GestureOverlayView>(R.id.gestureDetector).addOnGestureListener(object :
                GestureOverlayView.OnGestureListener {
                init {
                    // The BLE callback is registered when this listener is created, so BLE input
                    // counts as a start trigger until the test starts, when it is cleared again.
                    bleHelper.setBleMsg(::bleMsg)
                }

                // The message text is not read. Every call, even after the start, switches to the
                // test view and shows args.type in the status label.
                private fun bleMsg(s: String) {
                    if (!isStarted) {
                        requireView().findViewById<GestureOverlayView>(R.id.gestureDetector).removeOnGestureListener(this)
                        bleHelper.setBleMsg(null)
                        isStarted = true
                        cont.resume(Unit)
                    }
                    requireView().findViewById<ConstraintLayout>(R.id.instruction).visibility = View.GONE
                    requireView().findViewById<AEyeVisionTestPadView>(R.id.eyeTestView).visibility = View.VISIBLE
                    requireView().findViewById<androidx.appcompat.widget.AppCompatTextView>(R.id.detectionStatus).text = args.type
                    requireView().findViewById<androidx.appcompat.widget.AppCompatTextView>(R.id.detectionStatus).setTextColor(resources.getColor(R.color.green))
                }

                override fun onGestureStarted(overlay: GestureOverlayView?, event: MotionEvent?) {
                }

                override fun onGesture(overlay: GestureOverlayView?, event: MotionEvent?) {
                }

                override fun onGestureCancelled(overlay: GestureOverlayView?, event: MotionEvent?) {
                }

                // Does the same as bleMsg but is triggered by the end of a touch gesture on the
                // overlay. The started, in-progress and cancelled callbacks do nothing, so only a
                // finished gesture counts.
                override fun onGestureEnded(overlay: GestureOverlayView?, event: MotionEvent?) {
                    if (!isStarted) {
                        isStarted = true
                        requireView().findViewById<GestureOverlayView>(R.id.gestureDetector).removeOnGestureListener(this)
                        bleHelper.setBleMsg(null)
                        cont.resume(Unit)
                    }
                    requireView().findViewById<ConstraintLayout>(R.id.instruction).visibility = View.GONE
                    requireView().findViewById<AEyeVisionTestPadView>(R.id.eyeTestView).visibility = View.VISIBLE
                    requireView().findViewById<androidx.appcompat.widget.AppCompatTextView>(R.id.detectionStatus).text = args.type
                    requireView().findViewById<androidx.appcompat.widget.AppCompatTextView>(R.id.detectionStatus).setTextColor(resources.getColor(R.color.green))
                }

            })
        }
    }

    /**
     * 等待用户输入方向
     */

    private suspend fun suspendForUserInputDirection() = suspendCoroutine<UserInputGesture> { cont ->
        requireView().findViewById<GestureOverlayView>(R.id.gestureDetector).setOnTouchListener(AEyeGestureDetector(context!!,
            onGestureDetectedListener = { event ->
                if (isStarted) {
                    // Taps are ignored, and so are swipes before the start trigger. A direction
                    // gesture removes the touch listener so that one swipe answers one letter,
                    // then it resumes the controller with that gesture and advances the letter.
                    if (event !is UserInputGesture.Tap) {
                        // Resuming the same continuation twice throws IllegalStateException; the
                        // catch logs a warning instead of letting it crash.
                        try {
                            requireView().findViewById<GestureOverlayView>(R.id.gestureDetector).setOnTouchListener(null)
                            cont.resume(event)
                            moveToNextLetter()
                        } catch (e: Exception) {
                            Timber.w("蓝牙导致有异常出现")
                        }
                    }
                }
            }))
    }

    @SuppressLint("SetTextI18n")
    private fun showLevelStuff(level: AEyeLevel, direction: List<List<EDirection>>) {

        Timber.d("onLevelStart: $level")
        requireView().findViewById<androidx.appcompat.widget.AppCompatTextView>(R.id.currentLevel).visibility = View.VISIBLE
        requireView().findViewById<androidx.appcompat.widget.AppCompatTextView>(R.id.currentDecimalLevel).visibility = View.VISIBLE
        // Maps the level to its pad counterpart by ordinal. AEyePadLevel must list its entries in
        // the same order as AEyeLevel and have at least as many, or this throws
        // ArrayIndexOutOfBoundsException.
        val padLevel = AEyePadLevel.values()[level.ordinal]
        requireView().findViewById<androidx.appcompat.widget.AppCompatTextView>(R.id.currentLevel).text = padLevel.vision.toString()
        requireView().findViewById<androidx.appcompat.widget.AppCompatTextView>(R.id.currentDecimalLevel).text = padLevel.decimalVision.toString()
        // args.mtMode is used as an index into the MTMode values, so it must be in range. The
        // letter count, inch size and direction grid passed to the view come from the level.
        requireView().findViewById<AEyeVisionTestPadView>(R.id.eyeTestView).show(MTMode.values()[args.mtMode], level, padLevel.count, padLevel.inchSize, direction)
        requireView().findViewById<AEyeVisionTestPadView>(R.id.eyeTestView).clearDrawable()

    }

    /**
     * 播放动画用户成功返回是true 否则就是false
     */
    private fun playAnimatorForSuccess(view: AEyeVisionTestPadView, level: AEyeLevel, cont: (Boolean) -> Unit) {
        // Level1 to Level4 and the even levels 6 to 12 play their animation and report true once
        // it ends. Level5, 7, 9, 11, 13 and 14 report false at once and play nothing.
        when (level) {
            AEyeLevel.Level1 -> view.playAnimation(R.mipmap.eagle_after_level1) { cont(true) }
            AEyeLevel.Level2 -> view.playAnimation(R.mipmap.eagle_after_level2) {cont(true)}
            AEyeLevel.Level3 -> view.playAnimation(R.mipmap.eagle_after_level3) {cont(true)}
            AEyeLevel.Level4 -> view.playAnimation(R.mipmap.eagle_after_level4) {cont(true)}
            AEyeLevel.Level5 -> cont(false)
            AEyeLevel.Level6 -> view.playAnimation(R.mipmap.eagle_after_level6) {cont(true)}
            AEyeLevel.Level7 -> cont(false)
            AEyeLevel.Level8 -> view.playAnimation(R.mipmap.eagle_after_level8) {cont(true)}
            AEyeLevel.Level9 -> cont(false)
            AEyeLevel.Level10 -> view.playAnimation(R.mipmap.eagle_after_level10) {cont(true)}
            AEyeLevel.Level11 -> cont(false)
            AEyeLevel.Level12 -> view.playAnimation(R.mipmap.eagle_after_level12) {cont(true)}
            AEyeLevel.Level13 -> cont(false)
            AEyeLevel.Level14 -> cont(false)
        }
    }


    /**
     * 按需播放动画，返回是否播放了动画
     */
    suspend fun playAnimationIfNecessary(level: AEyeLevel): Boolean {
        // Suspends until playAnimatorForSuccess calls back, so the controller waits for the
        // animation to end before going on. For example, Level4 resumes with true after its
        // animation, while Level5 resumes with false at once.
        return suspendCoroutine { cont ->
            if (isTestRight) {
                playAnimatorForSuccess(requireView().findViewById<AEyeVisionTestPadView>(R.id.eyeTestView), level) { cont.resume(it) }
            } else {
                playAnimatorForSuccess(requireView().findViewById<AEyeVisionTestPadView>(R.id.eyeTestView), level) { cont.resume(it) }
            }
        }
    }

}
