/*
 * Runs the on-screen part of a two-eye vision test, right eye first and then left, driven by a
 * VisionTestController whose UI hooks point back into this fragment. The controller waits on
 * suspend functions that wrap gesture and touch listeners in suspendCoroutine, so each swipe or
 * direction input resumes the paused test. It also asks the fragment to show a level and to play a
 * per-level animation. The view model's testState LiveData sets isTestRight, the flag each hook
 * reads to pick the right- or left-eye view. At the end it reveals a button that returns both
 * vision values to the calling activity.
 */
package com.syrirex.ui.mobile.fragments.vt.vtGame

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.gesture.GestureOverlayView
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.syrirex.R
import com.syrirex.common.VisionTestController
import com.syrirex.common.amp
import com.syrirex.common.handleException
import com.syrirex.common.mm
import com.syrirex.common.safeObserver
import com.syrirex.repo.data.EDirection
import com.syrirex.repo.data.UserInputGesture
import com.syrirex.repo.data.model.AEyeLevel
import com.syrirex.ui.mobile.fragments.vt.vtSteps.AEyeGestureDetector
import com.syrirex.ui.mobile.fragments.vt.vtSteps.VTStepsViewModel
import com.syrirex.ui.view.AEyeButton
import com.syrirex.ui.view.AEyeVisionTestView
import com.lorretec.api.api.Api
import com.lorretec.api.api.RespBase
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import timber.log.Timber
import javax.inject.Inject
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlin.math.roundToInt

class VTStep6GameFragment : Fragment() {
    @set:Inject
    internal lateinit var factory: ViewModelProvider.Factory

    internal var isStarted = false
    /**
     * Holds the upload call built in updateResult, so the same request can be invoked again
     * through work.
     */
    internal var retry: (suspend () -> RespBase)? = null
    /**
     * Set in onViewCreated; updateResult subtracts it from the current time to get the elapsed
     * test duration in milliseconds.
     */
    private var startTimeLong: Long = 0
    /**
     * Launches retry in lifecycleScope, so the upload is tied to the fragment lifecycle.
     */
    internal var work: (() -> Unit)? = null

    val api: Api by inject()
    val viewModel: VTStep6GameViewModel by viewModel()
    val viewStepsModel: VTStepsViewModel by viewModel()
    /**
     * Lazy, so arguments is read only on first use in onActivityCreated; the !! throws if the
     * fragment was created without arguments.
     */
    private val args by lazy { VTStep6GameFragmentArgs.fromBundle(arguments!!) }

 /**
  * Shared switch between the two eye views: the testState observer writes it, and showLevelStuff,
  * moveToNextLetter and playAnimationIfNecessary read it to pick the view to act on.
  */
 private  var isTestRight =  true
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.fragment_vision_test, container, false)
    }

    @SuppressLint("ResourceAsColor")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Start of the test session, used later for the uploaded duration.
        startTimeLong = System.currentTimeMillis()
        view.findViewById<ImageView>(R.id.currentCheckedLevelPic).visibility = View.GONE
        view.findViewById<AppCompatTextView>(R.id.currentCheckedEye).text = "右眼测试"
        view.findViewById<AppCompatTextView>(R.id.controlText).text = "滑动屏幕 开始检测"
        view.findViewById<AppCompatTextView>(R.id.controlText).visibility = View.VISIBLE
        view.findViewById<AppCompatImageView>(R.id.backBtn).setOnClickListener {
            amp().logEvent("click back")
            activity?.onBackPressed()
        }
        view.findViewById<AEyeButton>(R.id.nextStep).apply {

            // Finishes the activity with RESULT_OK and both eye vision values as left_vision and
            // right_vision extras; goToLoginActivity sends the same result after its countdown.
            setOnClickListener {
                amp().logEvent("click end")
                activity?.let {
                    it.setResult(
                        Activity.RESULT_OK, Intent().apply {
                            putExtra("left_vision", viewModel.leftEyeLevel.vision)
                            putExtra("right_vision", viewModel.rightEyeLevel.vision)
                        }
                    )
                    it.finish()
                }

            }
        }
        // Both eye views start from the same initial drawable; the LEFT_EYE_START and
        // LEFT_EYE_FINISHED states reset them to it again.
        view.findViewById<AEyeVisionTestView>(R.id.rightEyeTestView).setInitDrawable(
            ContextCompat.getDrawable(
                context!!,
                R.mipmap.eagle_great
            )!!
        )
        view.findViewById<AEyeVisionTestView>(R.id.leftEyeTestView).setInitDrawable(
            ContextCompat.getDrawable(
                context!!,
                R.mipmap.eagle_great
            )!!
        )
        // Only the right-eye view is shown at first, matching the right-eye-first order of the
        // testState states.
        view.findViewById<AEyeVisionTestView>(R.id.leftEyeTestView).visibility =
            View.INVISIBLE

        view.findViewById<ConstraintLayout>(R.id.demoConstraint).visibility = View.GONE
        view.findViewById<AppCompatTextView>(R.id.currentCheckedLevel).visibility = View.VISIBLE
        view.findViewById<AppCompatTextView>(R.id.currentCheckedEye).visibility = View.VISIBLE
        view.findViewById<AppCompatTextView>(R.id.controlText).visibility = View.VISIBLE
        // The finish button stays hidden until the LEFT_EYE_FINISHED state shows it.
        view.findViewById<AEyeButton>(R.id.nextStep).visibility = View.GONE

        // The overlay must be enabled so the gesture listener added in suspendForUserTriggerStart
        // receives events; the gesture trail is hidden so swipes leave no mark on screen.
        view.findViewById<GestureOverlayView>(R.id.gestureDetector)?.apply {
            isEnabled = true
            isGestureVisible = false
        }

    }


    @SuppressLint("SetTextI18n")
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Observers use the fragment as lifecycle owner, so they stop delivering once it is
        // destroyed.
        viewModel.error.observe(this, safeObserver { ex ->
            context?.let { it.handleException(ex) }
        })


        viewModel.uiAdjustment.observe(this, safeObserver { uiAdjustment ->
            val mm = context!!.mm(uiAdjustment.eyeDistance  - (24F)) * 0.5F
            setDistance(mm.roundToInt())
        })

        // The when lists four states; any other state value changes nothing on screen.
        viewModel.testState.observe(this, safeObserver { state ->

            when (state) {
                VTStep6GameViewModel.TestState.RIGHT_EYE_START -> {
                    isTestRight = true
                    this.view?.findViewById<AEyeVisionTestView>(R.id.rightEyeTestView)?.visibility =
                        View.VISIBLE
                    this.view?.findViewById<AEyeVisionTestView>(R.id.leftEyeTestView)?.visibility =
                        View.INVISIBLE
                }

                // Switches to the left eye: the left view is reset to its initial drawable, the
                // eye label changes and the two views swap visibility.
                VTStep6GameViewModel.TestState.LEFT_EYE_START -> {
                    isTestRight = false
                    view?.findViewById<AEyeVisionTestView>(R.id.leftEyeTestView)?.setInitDrawable(
                        ContextCompat.getDrawable(
                            context!!,
                            R.mipmap.eagle_great
                        )!!
                    )
                    view?.findViewById<AppCompatTextView>(R.id.currentCheckedEye)?.text = "左眼测试"
                    this.view?.findViewById<AEyeVisionTestView>(R.id.rightEyeTestView)?.visibility =
                        View.INVISIBLE
                    this.view?.findViewById<AEyeVisionTestView>(R.id.leftEyeTestView)?.visibility =
                        View.VISIBLE
                }

                VTStep6GameViewModel.TestState.RIGHT_EYE_FINISHED -> {
                    view?.findViewById<ImageView>(R.id.currentCheckedLevelPic)?.visibility =
                        View.GONE
                }


                // After the left eye both views return to the initial drawable and are shown
                // together, the level text is cleared and the finish button is enabled and shown
                // with report text.
                VTStep6GameViewModel.TestState.LEFT_EYE_FINISHED -> {
                    view?.findViewById<AEyeVisionTestView>(R.id.leftEyeTestView)
                        ?.setInitDrawable(
                            ContextCompat.getDrawable(
                                context!!,
                                R.mipmap.eagle_great
                            )!!
                        )
                    view?.findViewById<AEyeVisionTestView>(R.id.rightEyeTestView)
                        ?.setInitDrawable(
                            ContextCompat.getDrawable(
                                context!!,
                                R.mipmap.eagle_great
                            )!!
                        )
                    view?.findViewById<AEyeVisionTestView>(R.id.leftEyeTestView)?.visibility = View.VISIBLE
                    view?.findViewById<AEyeVisionTestView>(R.id.rightEyeTestView)?.visibility = View.VISIBLE
                    view?.findViewById<AEyeButton>(R.id.nextStep)?.isEnabled  = true
                    view?.findViewById<ImageView>(R.id.currentCheckedLevelPic)?.visibility = View.INVISIBLE
                    view?.findViewById<AppCompatTextView>(R.id.currentCheckedLevel)?.text  = ""
                    view?.findViewById<AppCompatTextView>(R.id.currentCheckedEye)?.text  = "检测结束"
                    view?.findViewById<AppCompatTextView>(R.id.controlText)?.text  = "摘掉AEYE眼镜，查看视力分析报告"
                    view?.findViewById<AEyeButton>(R.id.nextStep)?.text  = "查看报告"
                    view?.findViewById<AppCompatTextView>(R.id.controlText)?.visibility = View.VISIBLE
                    view?.findViewById<AEyeButton>(R.id.nextStep)?.visibility = View.VISIBLE

                    view?.findViewById<AppCompatImageView>(R.id.controlImage)?.visibility = View.INVISIBLE


                }
            }
        })

        // The controller and all its UI hooks are assigned before loadProfile is called.
        viewModel.controller = VisionTestController(context!!)
        viewModel.controller.apply {

            // Function references let the controller suspend on fragment code: it waits for a
            // start swipe, then a direction input, and asks for level display and animations.
            uiWaitUserTrigger = ::suspendForUserTriggerStart
            uiWaitUserInput = ::suspendForUserInputDirection
            uiPlayAnimation = ::playAnimationIfNecessary
            uiShowLevel = ::showLevelStuff
            singleMeasurementResult = this@VTStep6GameFragment::singleMeasurementResult
        }
        // Profile id and age come from the navigation arguments read through args.
        viewModel.loadProfile(
            args.profileId,
            args.age
        )

    }

    /**
     * Controller hook for each single measurement; it only logs the success flag and ignores
     * level.
     */
    @SuppressLint("SetTextI18n", "ResourceAsColor")
    suspend fun singleMeasurementResult(
        isSuccessful: Boolean,
        level: AEyeLevel

    ) {
        Timber.d("单次测量结果:: $isSuccessful")
    }

    /**
     * Uploads only when viewStepsModel.useProfile accepts the loaded profile; profile.value must
     * be set or the !! throws.
     */
    @SuppressLint("VisibleForTests")
    private fun updateResult() {
        viewModel.profile.value!!.let {
            if (viewStepsModel.useProfile(it)) {
                // Duration is measured at the moment retry runs, so a start at 1,000 ms and an
                // upload at 61,000 ms sends 60,000.
                retry = {
                    viewStepsModel.uploadResult(api, System.currentTimeMillis() - startTimeLong)
                }
                work = {
                    lifecycleScope.launch {
                        retry?.invoke()
                    }
                }
                work?.invoke()
            }
        }
    }

    /**
     * Counts down three seconds on btn and then sends the same result as the finish button.
     */
    private fun goToLoginActivity(btn: AEyeButton) {
        object : CountDownTimer(3000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Integer division truncates, so a millisUntilFinished of 2,400 shows 2 s.
                btn.text = "完成 ${millisUntilFinished / 1000} s"
            }

            override fun onFinish() {

                amp().logEvent("click end")
                activity?.let {
                    it.setResult(
                        Activity.RESULT_OK, Intent().apply {
                            putExtra("left_vision", viewModel.leftEyeLevel.vision)
                            putExtra("right_vision", viewModel.rightEyeLevel.vision)
                        }
                    )
                    it.finish()
                }
            }
        }.start()
    }


    /**
     * Stops any voice playback in the view model whenever the fragment leaves the foreground.
     */
    override fun onStop() {
        super.onStop()
        viewModel.interruptVoice()
    }


    /**
     * Pushes the two eye views apart from the centre: the left view gets an end margin and the
     * right view a start margin, both equal to distance, and both get the same top margin.
     */
    @SuppressLint("ObsoleteSdkInt")
    private fun setDistance(distance: Int) {

        // Top margin for both views, taken from context.mm(4F) rounded to an int.
        val mm = context!!.mm(4F).roundToInt()

        val leftLayout = view?.findViewById<AEyeVisionTestView>(R.id.leftEyeTestView)
        val leftLayoutParams =
            leftLayout?.layoutParams as ConstraintLayout.LayoutParams

        leftLayoutParams.topMargin = mm

        // From API 17 the relative marginEnd and marginStart are used; older versions fall back to
        // the absolute right and left margins.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            leftLayoutParams.marginEnd = distance
        else
            leftLayoutParams.rightMargin = distance
        // Assigning layoutParams back makes the view request a new layout with the changed
        // margins.
        leftLayout.layoutParams = leftLayoutParams

        val rightLayout = view?.findViewById<AEyeVisionTestView>(R.id.rightEyeTestView)
        val rightLayoutParams =
            rightLayout?.layoutParams as ConstraintLayout.LayoutParams
        rightLayoutParams.topMargin = mm

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            rightLayoutParams.marginStart = distance
        else
            rightLayoutParams.leftMargin = distance
        rightLayout.layoutParams = rightLayoutParams


    }

    /**
     * Advances whichever eye view is currently under test, chosen by isTestRight.
     */
    fun moveToNextLetter() {
        if(isTestRight)
            view?.findViewById<AEyeVisionTestView>(R.id.rightEyeTestView)?.moveToNextLetter()
        else
            view?.findViewById<AEyeVisionTestView>(R.id.leftEyeTestView)?.moveToNextLetter()


    }

    /** Suspending wrappers for the callbacks handed to the controller */

    suspend fun suspendForUserTriggerStart() {
        // Suspends until the user finishes one gesture on the overlay; the gesture start, move and
        // cancel callbacks do nothing, so only a finished gesture resumes.
        suspendCoroutine<Unit> { cont ->
            view?.findViewById<GestureOverlayView>(R.id.gestureDetector)
                ?.addOnGestureListener(object : GestureOverlayView.OnGestureListener {
                    override fun onGestureStarted(overlay: GestureOverlayView?, event: MotionEvent?) {}

                    override fun onGesture(overlay: GestureOverlayView?, event: MotionEvent?) {}

                    override fun onGestureEnded(overlay: GestureOverlayView?, event: MotionEvent?) {
                        // resume only once: drop the listener before continuing
                        overlay?.removeOnGestureListener(this)
                        cont.resume(Unit)
                    }

                    override fun onGestureCancelled(overlay: GestureOverlayView?, event: MotionEvent?) {}
                })
        }
    }

    /**
     * Suspends until a direction is recognised; setOnTouchListener replaces any previous touch
     * listener, so each call installs a fresh detector holding the new continuation.
     */
    suspend fun suspendForUserInputDirection(): UserInputGesture =
        suspendCoroutine { cont ->
            view?.findViewById<GestureOverlayView>(R.id.gestureDetector)
                ?.setOnTouchListener(
                    AEyeGestureDetector(
                        context!!,
                        onGestureDetectedListener = VTStep6GameFragmentDirectionInput(cont, this)
                    )
                )
        }

    /** Callbacks handed to the controller */
    @SuppressLint("SetTextI18n")
    private fun showLevelStuff(level: AEyeLevel, sequence: List<List<EDirection>>) {
        // Shows the level number starting from 1, so ordinal 0 reads Level 1, then draws the
        // level's symbols on the active eye view with show and clears its drawable.
        Timber.d("onLevelStart: $level")
        view?.findViewById<AppCompatTextView>(R.id.currentCheckedLevel)?.text =
            "Level ${level.ordinal + 1}"
        if(isTestRight){
            view?.findViewById<AEyeVisionTestView>(R.id.rightEyeTestView)
                ?.show(level, level.count, level.inchSize, sequence)
            view?.findViewById<AEyeVisionTestView>(R.id.rightEyeTestView)
                ?.clearDrawable()
        }else{
            view?.findViewById<AEyeVisionTestView>(R.id.leftEyeTestView)
                ?.show(level, level.count, level.inchSize, sequence)
            view?.findViewById<AEyeVisionTestView>(R.id.leftEyeTestView)
                ?.clearDrawable()
        }
    }

    /**
     * Maps the level ordinal to its animation; onFinished(true) runs only after an animation
     * completes, while ordinals 4, 6, 8, 10, 12 and 13 call onFinished(false) at once without
     * playing anything.
     */
    private fun playAnimatorForSuccess(
        view: AEyeVisionTestView,
        level: AEyeLevel,
        onFinished: (isContinue: Boolean) -> Unit
    ) {
        when (level.ordinal) {
            0 ->
                view.playAnimation(
                    R.mipmap.eagle_after_level1
                ) { onFinished(true) }
            1 ->
                view.playAnimation(
                    R.mipmap.eagle_after_level2
                ) { onFinished(true) }
            2 ->
                view.playAnimation(
                    R.mipmap.eagle_after_level3
                ) { onFinished(true) }
            3 ->
                view.playAnimation(
                    R.mipmap.eagle_after_level4
                ) { onFinished(true) }
            4 ->
                onFinished(false)
            5 ->
                view.playAnimation(
                    R.mipmap.eagle_after_level6
                ) { onFinished(true) }
            6 ->
                onFinished(false)
            7 ->
                view.playAnimation(
                    R.mipmap.eagle_after_level8
                ) { onFinished(true) }
            8 ->
                onFinished(false)
            9 ->
                view.playAnimation(
                    R.mipmap.eagle_after_level10
                ) { onFinished(true) }
            10 -> onFinished(false)
            11 ->
                view.playAnimation(
                    R.mipmap.eagle_after_level12
                ) { onFinished(true) }
            12, 13 ->
                onFinished(false)
        }
    }

    /**
     * Suspends the controller until playAnimatorForSuccess reports back, returning its Boolean:
     * true after a played animation, false where none is played; the !! throws if the fragment has
     * no view.
     */
    suspend fun playAnimationIfNecessary(level: AEyeLevel): Boolean =
        suspendCoroutine { cont ->
            if(isTestRight){
                playAnimatorForSuccess(
                    view?.findViewById<AEyeVisionTestView>(R.id.rightEyeTestView)!!,
                    level
                ) { cont.resume(it) }
            }else{
                playAnimatorForSuccess(
                    view?.findViewById<AEyeVisionTestView>(R.id.leftEyeTestView)!!,
                    level
                ) { cont.resume(it) }
            }

        }


}
