/*
 * Shows the pre-test instructions with parts of two prompts highlighted, and on the start button
 * requests audio focus before launching VTGameActivity for a result. The left and right vision
 * values that come back are stored in the shared VTStepsViewModel. Then, depending on
 * getLTPValue(), either the back stack is cleared and VTStep7ReportFragment replaces the navHost
 * content, or the view model is asked to generate a report and isUpdateData is set. The recordId
 * observer checks that flag, clears the back stack and opens the report in VTStepsWebViewActivity.
 * Audio focus uses AudioFocusRequest on API 26+ and the older listener call below that, and is
 * abandoned the same way in onDestroy.
 */
package com.syrirex.ui.mobile.fragments.vt.vtSteps.steps

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Observer

import com.syrirex.R
import com.syrirex.common.amp
import com.syrirex.common.getLTPValue
import com.syrirex.repo.data.model.AEyeLevel
import com.syrirex.ui.mobile.activities.VTGameActivity
import com.syrirex.ui.mobile.activities.VTStepsWebViewActivity
import com.syrirex.ui.mobile.fragments.vt.vtSteps.VTStepsViewModel
import com.syrirex.ui.view.AEyeButton

import org.koin.androidx.viewmodel.ext.android.sharedViewModel

import timber.log.Timber

class VTStep4TipsFragment : Fragment() {
    /**
     * The view model is shared with the other step fragments of the host activity, so the vision
     * values written here are what VTStep7ReportFragment reads.
     */
    private val viewModel by sharedViewModel<VTStepsViewModel>()
    /**
     * Resolved on first use through context!!, so it must not be read before the fragment is
     * attached; it is first read in requestAudioFocus or onDestroy.
     */
    private val audioManager by lazy {
        context!!.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    }
    /**
     * Assigned only in init on API 26+, and every read sits behind the same SDK check, because
     * reading it unassigned would throw.
     */
    private lateinit var audioFocusRequest: AudioFocusRequest

    // One listener instance, so that abandoning focus releases the same registration it requested
    private val audioFocusChangeListener =
        AudioManager.OnAudioFocusChangeListener { handleAudioFocusChange(it) }

    /**
     * Set only after onActivityResult asks for a report, so a recordId the view model already
     * holds does not reopen the report.
     */
    private var isUpdateData = false

    init {
        // Delayed gain is accepted, so requestAudioFocus can return AUDIOFOCUS_REQUEST_DELAYED,
        // which the click handler below only logs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioFocusRequest =
                AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_ASSISTANT)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build()
                    )
                    .setAcceptsDelayedFocusGain(true)
                    .setOnAudioFocusChangeListener { handleAudioFocusChange(it) }
                    .build()
        }
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_vttips_before_test, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<AEyeButton>(R.id.startTestBtn).setOnClickListener {
            amp().logEvent("click start test")
            // The game starts only on an immediate grant; on failure or delay the click ends after
            // a log line and the user has to tap again. Request code 0 is the one onActivityResult
            // matches.
            when (requestAudioFocus()) {
                AudioManager.AUDIOFOCUS_REQUEST_FAILED -> {
                    Timber.d("onAudioFocusFailed")
                }
                AudioManager.AUDIOFOCUS_REQUEST_GRANTED -> {
                    val intent = Intent(context, VTGameActivity::class.java)
                    intent.putExtra("profileId", viewModel.getProfileId())
                    startActivityForResult(intent, 0)
                }
                AudioManager.AUDIOFOCUS_REQUEST_DELAYED -> {
                    Timber.d("onAudioFocusDelayed")
                }
                else -> throw IllegalStateException("Wrong AudioFocus Request Result")
            }
        }

        //高亮显示TextView的部分字符串
        val optionsTitle = view.findViewById<TextView>(R.id.optionsTitle)
        val optionsText = "是否正在接受矫正视力的治疗"
        val optionsTextSpannable = SpannableString(optionsText)
        val blueColor = ContextCompat.getColor(requireContext(), R.color.textColorDKBlue)
        // Span 6..10 has an exclusive end, so it colours the characters at indices 6 to 9, 矫正视力;
        // the inclusive flags matter only for text later inserted at the span edges.
        optionsTextSpannable.setSpan(
            ForegroundColorSpan(blueColor),
            6,
            10,
            Spannable.SPAN_INCLUSIVE_INCLUSIVE
        )
        optionsTitle.text = optionsTextSpannable

        //高亮显示TextView的部分字符串
        val tipsTitle = view.findViewById<TextView>(R.id.tipsText)
        val tipsText = "请摘掉 眼镜/隐形眼镜 等任何可辅助视力清晰的物件\n以确保视力状态分析的精准性"
        val tipsTextSpannable = SpannableString(tipsText)
        val tipsColor = ContextCompat.getColor(requireContext(), R.color.textColorDKBlue)
        // Indices 4..11 skip the first three characters and the space, covering 眼镜/隐形眼镜 and
        // stopping before the next space.
        tipsTextSpannable.setSpan(
            ForegroundColorSpan(tipsColor),
            4,
            11,
            Spannable.SPAN_INCLUSIVE_INCLUSIVE
        )
        tipsTitle.text = tipsTextSpannable
    }


    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val activity = activity as AppCompatActivity
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        activity.supportActionBar?.let {
            it.title = "测视力"
            it.setDisplayHomeAsUpEnabled(true)
        }

        // Only a non-null id arriving while isUpdateData is true opens the report. The flag is
        // cleared first so that a repeated emission does not start a second web view.
        viewModel.recordId.observe(this, Observer {
            if (it != null) {
                if (isUpdateData) {
                    isUpdateData = false
                    val fm: FragmentManager? = fragmentManager
                    fm?.let { _ ->
                        for (i in 0 until fm.backStackEntryCount) {
                            fm.popBackStack()
                        }
                        val launchIntent = Intent(context, VTStepsWebViewActivity::class.java)
                        launchIntent.putExtra("url", "https://web.vision.example/report")
                        launchIntent.putExtra("id", it)
                        launchIntent.putExtra("profile_id", viewModel.getProfileId())
                        launchIntent.putExtra("title","视力报告")
                        startActivity(launchIntent)
                    }
                }
            }
        })
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                activity?.onBackPressed()
                return true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Handles only the game started with request code 0 that finishes with RESULT_OK. A missing
     * extra falls back to AEyeLevel.Level1.vision.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            data?.let {
                viewModel.leftEyeVision = (
                    it.getFloatExtra(
                        "left_vision",
                        AEyeLevel.Level1.vision
                    )
                )
                viewModel.rightEyeVision = (
                    it.getFloatExtra(
                        "right_vision",
                        AEyeLevel.Level1.vision
                    )
                )
                val fm: FragmentManager? = fragmentManager
                fm?.let {
                    // With 1 the local report replaces the step fragments at once; any other value
                    // asks the view model for a report and waits for recordId in the observer set
                    // up in onActivityCreated.
                    if (getLTPValue() == 1) {
                        for (i in 0 until fm.backStackEntryCount) {
                            fm.popBackStack()
                        }
                        fm.beginTransaction().replace(R.id.navHost, VTStep7ReportFragment()).commit()
                    } else {
                        viewModel.generateReport()
                        isUpdateData = true
                    }
                }
            }
        }
    }


    /**
     * Releases focus through the same API level path that requested it, reusing audioFocusRequest
     * on API 26+.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioManager.abandonAudioFocusRequest(audioFocusRequest)
        } else {
            audioManager.abandonAudioFocus(audioFocusChangeListener)
        }
    }

    private fun requestAudioFocus(): Int {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioManager.requestAudioFocus(audioFocusRequest)
        } else {
            audioManager.requestAudioFocus(
                audioFocusChangeListener,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN
            )
        }
    }

    /**
     * Focus changes are only logged; nothing here pauses or ducks playback.
     */
    private fun handleAudioFocusChange(focusChange: Int) {
        when (focusChange) {
            AudioManager.AUDIOFOCUS_LOSS -> {
                Timber.d("audio focus loss")
            }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                Timber.d("audio focus transient")
            }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                Timber.d("audio focus transient can duck")
            }
            AudioManager.AUDIOFOCUS_GAIN -> {
                Timber.d("audio focus gain")
            }
        }
    }

}
