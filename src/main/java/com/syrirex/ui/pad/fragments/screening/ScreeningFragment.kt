/*
 * Runs a tablet screening flow driven by MQTT broadcasts. A message with no cmd asks the view
 * model to start streaming and opens PadCheckActivity for a result. A message with cmd 1 asks it
 * to end streaming. The shared mPadStart flag drops further start messages until it is cleared on
 * resume, on cmd 1 or when the check returns OK. An OK result uploads the left and right vision
 * values through api on the IO dispatcher. If the upload fails, an indefinite snackbar lets the
 * user run the same upload again.
 */
package com.syrirex.ui.pad.fragments.screening

import android.annotation.SuppressLint
import android.app.Activity.RESULT_OK
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.syrirex.R
import com.syrirex.common.Preference
import com.syrirex.common.bleErrAutoTost
import com.syrirex.common.getResp
import com.syrirex.common.getScenesCodeVue
import com.syrirex.common.mPadStart
import com.syrirex.common.toast
import com.syrirex.ui.pad.PushMsgViewModel
import com.syrirex.ui.pad.activitys.PadCheckActivity
import com.google.android.material.snackbar.Snackbar
import com.lorretec.api.api.Api
import com.lorretec.api.api.ReqMqttMessage
import com.lorretec.api.api.ReqPutPatientVisionFrem
import com.lorretec.api.api.RespAEye
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import timber.log.Timber
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.core.content.ContextCompat

/**
 * Passed to startActivityForResult and matched in onActivityResult to pick out the check
 * activity's result.
 */
const val REQUEST_SCREENING_CHECK = 20025

/**@describe 平板筛查场景
 */
class ScreeningFragment: Fragment(){

  private val api: Api by inject()
  private val viewModel: PushMsgViewModel by viewModel()
  /**
   * Built in onActivityResult for each finished check; yields the response, or null when any step
   * throws.
   */
  private var retry: (suspend () -> RespAEye?)? = null
  /**
   * Launches retry in lifecycleScope and toasts on a non-null result; the failure snackbar's
   * action calls it again.
   */
  private var work: (() -> Unit)? = null

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    return inflater.inflate(R.layout.fragment_pad_screening, container, false)

  }

  @SuppressLint("PrivateResource")
  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
  }

  override fun onResume() {
    super.onResume()
    // Clearing the flag on every resume, including the return from PadCheckActivity, lets the next
    // start message open a new check.
    mPadStart = false
    this.bleErrAutoTost()
  }

  private val broadcastReceiver by lazy {
    object : BroadcastReceiver(){
      @SuppressLint("SetTextI18n")
      override fun onReceive(context: Context?, intent: Intent?) {
        context ?: return
        intent ?: return
        when (intent.action){
          "com.syrirex.broadcast.mqtt" ->{
            val datas = intent.getSerializableExtra("mqtt") as ReqMqttMessage.Data
              Timber.d("消息分发完毕")
              // A null cmd starts a check and cmd 1 ends streaming; any other cmd value is
              // ignored.
              if (datas.cmd == null) {
                // A start message that arrives while a check is running is dropped.
                if (mPadStart) return
                mPadStart = true
                // Kept so that onActivityResult knows which message the returned vision values
                // belong to.
                startMessage = datas
                val deviceId by Preference(context, "device_id", "")
                val apiKey by Preference(context, "api_key", "")
                viewModel.devicePeplay(deviceId, "start", apiKey, datas.id, datas.type, datas.glass_type)  //发送开始推流
                try {
                  val intent = Intent(context, PadCheckActivity::class.java)
                  intent.putExtra("mqtt msg data", startMessage)
                  startActivityForResult(intent, REQUEST_SCREENING_CHECK)
                } catch (e: Exception) {
                  view?.let { it1 -> Snackbar.make(it1, "推送数据异常", Snackbar.LENGTH_LONG).show() }
                }
              }
              else if(datas.cmd == 1){
                val deviceId by Preference(context, "device_id", "")
                val apiKey by Preference(context, "api_key", "")
                viewModel.devicePeplay(deviceId, "end", apiKey, datas.id, datas.type, datas.glass_type)
                // After an end command, the next start message is accepted again.
                mPadStart = false
              }
          }
        }
      }
    }
  }

  override fun onAttach(context: Context) {
    super.onAttach(context)
    // Registered here and unregistered in onDetach; the lazy property keeps the same receiver
    // instance for both calls.
    // androidx.core's registerReceiver (1.9+) is not available here; the framework call takes the flag from API 26.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.registerReceiver(
      broadcastReceiver,
      IntentFilter("com.syrirex.broadcast.mqtt"),
      Context.RECEIVER_NOT_EXPORTED
    ) else context.registerReceiver(broadcastReceiver, IntentFilter("com.syrirex.broadcast.mqtt"))
  }

  override fun onDetach() {
    super.onDetach()
    context?.unregisterReceiver(broadcastReceiver)
  }

  /**
   * Written by the receiver on each accepted start message and read by onActivityResult.
   */
  var startMessage: ReqMqttMessage.Data? = null

  @SuppressLint("SetTextI18n")
  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)
  }


  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    Timber.i("筛查场景 回调 requestCode $requestCode  resultCode $resultCode  data $data")
    // Uploads only for an OK result that carries data from the screening check request; other
    // results fall through.
    if (requestCode == REQUEST_SCREENING_CHECK && resultCode == RESULT_OK && data != null) {
      // A missing extra reads as 0.0.
      val leftVision = data.getFloatExtra("left_vision", 0.0f)
      val rightVision = data.getFloatExtra("right_vision", 0.0f)
      mPadStart = false
      // The message that started this check; a retry still uploads for it after a later message
      // replaces startMessage.
      val upload = startMessage
      // 上传失败时可通过提示条的按钮重新执行上传
      retry = {
        runCatching {
          withContext(Dispatchers.IO) {
            var apiKey by Preference(this@ScreeningFragment.context!!, "api_key", "")
            // A request is built only when getScenesCodeVue returns 0 and a start message was
            // stored. Otherwise the value is null, the !! on the api call throws, and
            // recoverCatching shows the retry snackbar.
            val reqPutPatientVisionFrem = if (getScenesCodeVue(this@ScreeningFragment) == 0){
              // Type "vision" fills the first pair of value fields and any other type fills the
              // last pair. For example, left 1.0 and right 0.8 with type "vision" become "1.0" and
              // "0.8" in the third and fourth arguments.
              upload?.let { responseUpload ->
                val request = when(responseUpload.type!!){
                  "vision"-> ReqPutPatientVisionFrem(
                    responseUpload.type!!, responseUpload.id!!,
                    leftVision.toString(), rightVision.toString(), null, null
                  )
                  else-> ReqPutPatientVisionFrem(
                    responseUpload.type!!, responseUpload.id!!, null, null,
                    leftVision.toString(), rightVision.toString()
                  )
                }
                // The message's own api key overrides the stored one for this upload.
                apiKey = responseUpload.api_key!!
                request
              }
            } else null
            val call = api.putPatientVisionInfoFram(reqPutPatientVisionFrem!!, apiKey)
            getResp(call)
          }
        }.recoverCatching {
          Timber.e("出现异常$it")
          view?.let {
            // LENGTH_INDEFINITE keeps the retry prompt until the user taps it;
            // the action runs work again, which reuses the same captured vision values.
            Snackbar.make(it,"上传失败，请重试", Snackbar.LENGTH_INDEFINITE)
              .setAction(android.R.string.ok) { work?.invoke() }
              .show()
          }
          // A null result makes work skip the success toast.
          null
        }.getOrNull()
      }
      work = {
        lifecycleScope.launch {
          val result = retry?.invoke()
          // A non-null result means the whole upload completed without throwing.
          result?.let {
            this@ScreeningFragment.context!!.toast("上传成功")
          }
        }
      }
      // The first attempt runs right away; later attempts come only from the snackbar action.
      work?.invoke()
    }else if (requestCode == 20027 && resultCode == RESULT_OK && data != null){
      // An OK result with data for request code 20027 only shows a notice that uploading is
      // unsupported, and nothing is sent.
      view?.let {
        Snackbar.make(it,"演示模式，暂不支持上传数据", Snackbar.LENGTH_SHORT).show()
      }
    }
  }
}
