/*
 * Shows a screening subject's name and class from pushed message data, starts a vision test in
 * VTGamePadActivity, and passes the test outcome back to the hosting activity. The Data is stored
 * through create; startVisionTest reads it when the start button is touched or when the BLE
 * helper's message callback fires after onResume. A broadcast receiver is registered in onAttach
 * and removed in onDetach. It listens for pushed MQTT commands, and command 1 reports "end"
 * through the view model and closes the host. onActivityResult turns the test activity's result
 * into the host's result and finishes the host.
 */
package com.syrirex.ui.pad.fragments.check

import android.annotation.SuppressLint
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.syrirex.R
import com.syrirex.common.Preference
import com.syrirex.common.amp
import com.syrirex.common.bleErrAutoTost
import com.syrirex.common.getBleHelper
import com.syrirex.common.scenesCodeVue
import com.syrirex.common.screeningDistance
import com.syrirex.common.isFastDoubleClick
import com.syrirex.ui.pad.PushMsgViewModel
import com.syrirex.ui.pad.activitys.VTGamePadActivity
import com.google.android.material.snackbar.Snackbar
import com.lorretec.api.api.ReqMqttMessage
import org.koin.androidx.viewmodel.ext.android.viewModel
import timber.log.Timber

class ScreeningCheckFragment : Fragment() {

    /**
     * Null means no push data was supplied, and startVisionTest then only shows the error
     * snackbar.
     */
    var value: ReqMqttMessage.Data? = null
    private val viewModel: PushMsgViewModel by viewModel()

    /**
     * Stores the data on this same instance and returns it, so the call can be chained where the
     * fragment is built.
     */
    fun create(value: ReqMqttMessage.Data?): Fragment {
        this.value = value
        return this
    }


    /**
     * Lazy, so onAttach registers and onDetach unregisters the same receiver object; unregistering
     * an object that was never registered throws.
     */
    private val broadcastReceiver: BroadcastReceiver by lazy {
        object : BroadcastReceiver() {
            @SuppressLint("SetTextI18n")
            override fun onReceive(context: Context?, intent: Intent?) {
                context ?: return
                intent ?: return
                when (intent.action) {
                    "com.syrirex.broadcast.mqtt" -> {
                        Timber.d("消息分发完毕")
                        val value =
                            intent.getSerializableExtra("mqtt") as ReqMqttMessage.Data
                        value.cmd?.let { cmd ->
                            when (cmd) {
                                1 -> {
                                    // Both values are read through Preference delegates with an
                                    // empty default, then sent with the "end" action and the
                                    // message's id, type and glass_type.
                                    val deviceId by Preference(context, "device_id", "")
                                    val apiKey by Preference(context, "api_key", "")
                                    viewModel.devicePeplay(
                                        deviceId,
                                        "end",
                                        apiKey,
                                        value.id,
                                        value.type,
                                        value.glass_type
                                    )//结束
                                    activity?.finish()
                                }
                                else -> Timber.e("mqtt 未知命令 暂不执行")
                            }
                        }
                    }
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_pad_screening_check, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Every touch logs the event, and isFastDoubleClick decides whether the test starts.
        // Returning false leaves the event unconsumed.
        requireView().findViewById<ConstraintLayout>(R.id.screeningCheckBtn)
            .setOnTouchListener(object : View.OnTouchListener {
                override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                    amp().logEvent("click start test")
                    if (!isFastDoubleClick())
                        startVisionTest()
                    return false
                }

            });

    }

    /**
     * value resolves to this fragment's field. view comes from the Fragment receiver, which is
     * this fragment at both call sites.
     */
    private fun Fragment.startVisionTest() {

        value?.run {
            try {
                var intent = Intent(context, VTGamePadActivity::class.java).apply {

                    // A null or non-numeric age throws here. The catch below then shows the
                    // snackbar instead of launching the test.
                    putExtra("age", age!!.toInt());
                    putExtra("name", name);
                    putExtra("device_name", device_name);
                    putExtra("grade_name", grade_name);
                    putExtra("grade_class_name", grade_class_name);

                    putExtra("test_mode", vision_measure_type);
                    putExtra("mt_mode", screeningDistance);
                    // The distance and scene values come from shared settings in
                    // com.syrirex.common, not from the pushed message.
                    putExtra("scenes", scenesCodeVue);

                    // Only type "vision" picks the first label; any other type, including null,
                    // picks the second.
                    if (this@ScreeningCheckFragment.value!!.type == "vision") {
                        putExtra("type", "正在裸眼测量中...")
                    } else {
                        putExtra("type", "正在矫正测量中...")
                    }
                }
                // The request code must match the check in onActivityResult, or the result is
                // treated as cancelled.
                startActivityForResult(intent, 20025)
            } catch (e: Exception) {
                view?.run {
                    Snackbar.make(this, "推送数据异常", Snackbar.LENGTH_SHORT).show();
                }
            }
        }
        // This is a separate check because run skips its block entirely when value is null.
        if (value == null) {
            view?.run {
                Snackbar.make(this, "推送数据异常", Snackbar.LENGTH_SHORT).show();
            }
        }
    }

    @SuppressLint("SetTextI18n")
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // When value is null, the labels keep their layout text.
        value?.run {
            requireView().findViewById<TextView>(R.id.textView6).text = name

            requireView().findViewById<TextView>(R.id.textView23).text =
                "$grade_name $grade_class_name"
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only RESULT_OK with data counts as a finished test. Any other outcome cancels and closes
        // the host.
        if (requestCode == 20025 && resultCode == Activity.RESULT_OK && data != null) {
            val leftVision = data.getFloatExtra("left_vision", 0F)
            val rightVision = data.getFloatExtra("right_vision", 0F)

            val result = Intent()
            activity?.run {
                // Only values above 1 are forwarded. For example, 4.8 is put into the result, but
                // 0.9 or the default 0 for a missing extra is left out, so the host sees no extra
                // for that eye.
                if (leftVision > 1) {
                    result.putExtra("left_vision", leftVision) //传送视力值
                }
                if (rightVision > 1) {
                    result.putExtra("right_vision", rightVision) //传送视力值
                }
                // The host gets RESULT_OK even when both eye values were left out.
                setResult(Activity.RESULT_OK, result)

                finish()
            }
        } else {
            activity?.run {
                setResult(Activity.RESULT_CANCELED, Intent())
                finish()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        bleErrAutoTost()
        // The callback starts the test, so a BLE message can start it the same way the button
        // does.
        getBleHelper().setBleMsg {
            startVisionTest()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        val filter = IntentFilter().apply {
            addAction("com.syrirex.broadcast.mqtt")
        }
        // The three-argument form passes RECEIVER_NOT_EXPORTED; older versions use the
        // two-argument form without flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.registerReceiver(broadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else context.registerReceiver(broadcastReceiver, filter)
    }

    override fun onDetach() {
        super.onDetach()
        // This pairs with the registration in onAttach, so the receiver only works while the
        // fragment is attached.
        context?.unregisterReceiver(broadcastReceiver)
    }
}
