/*
 * Runs the pad's hospital scene: a tap starts a scan activity, the scanned id is used to fetch
 * patient data, a check activity opens with that data, and its left and right vision results are
 * uploaded. Each network step is a suspend lambda stored in retryScan or retry, plus a work
 * launcher that runs it in a main-thread coroutine. Failure snackbars either call work again or
 * restart the scan, so work holds the step set by the latest scan or check result. Both steps read
 * the id through getMReId instead of the returned intents.
 */
package com.syrirex.ui.pad.fragments.hospital
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.syrirex.R
import com.syrirex.common.Preference
import com.syrirex.common.amp
import com.syrirex.common.bleErrAutoTost
import com.syrirex.common.getMReId
import com.syrirex.common.getResp
import com.syrirex.common.getScenesCodeVue
import com.syrirex.common.setMPadStart
import com.syrirex.common.setMReId
import com.syrirex.common.toast
import com.syrirex.ui.pad.activitys.HospitalScanActivity
import com.syrirex.ui.pad.activitys.PadCheckActivity
import com.google.android.material.snackbar.Snackbar
import com.lorretec.api.api.Api
import com.lorretec.api.api.ReqPutPatientVisionFrem
import com.lorretec.api.api.RespAEye
import com.lorretec.api.api.RespPadUserData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.android.ext.android.inject
import timber.log.Timber

/**
 * Request code for PadCheckActivity, whose OK result carries left_vision and right_vision; the
 * scan activity uses request code 0 instead.
 */
const val REQUEST_HOSPITAL_CHECK = 20026

/**
 * pad 医院场景
 */
class HospitalFragment : Fragment() {

    private val api by inject<Api>()

    private var mContext: Context? = null

    /**
     * Upload step for the check result; it yields null after a failure, once the retry snackbar is
     * up.
     */
    private var retry: (suspend () -> RespAEye?)? = null

    /**
     * Fetch step for the scanned id; it yields null after a failure, once a rescan has been
     * offered.
     */
    private var retryScan: (suspend () -> RespPadUserData.RespResult?)? = null

    /**
     * Launcher shared by both flows; the upload snackbar's OK calls it, so it reruns whichever
     * step was stored last.
     */
    private var work: (() -> Unit)? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mContext = context
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_pad_hospital, container, false)
    }

    @SuppressLint("PrivateResource")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextView>(R.id.textView58).setOnClickListener {
            amp().logEvent("click scan file information")
            startActivityForResult(
                    Intent(context, HospitalScanActivity::class.java), 0)
        }
    }

    @SuppressLint("SetTextI18n")
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        setMPadStart(false)
        bleErrAutoTost()

    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Read through the preference delegate each time a result arrives, then captured by the
        // lambdas below.
        val apiKey by Preference(context!!, "api_key", "")
        Timber.i("医院场景 回调 requestCode $requestCode  resultCode $resultCode  data $data")
        if (requestCode == REQUEST_HOSPITAL_CHECK && resultCode == Activity.RESULT_OK && data != null) {
            val left = data.getFloatExtra("left_vision", 0f)
            val right = data.getFloatExtra("right_vision", 0f)

            retry = {
                kotlin.runCatching {
                    withContext(Dispatchers.IO) {
                        var frem: ReqPutPatientVisionFrem? = null
                        // The radio choice picks the request shape: naked-eye sends "vision" with
                        // the readings in the third and fourth slots, any other choice sends "cva"
                        // with them in the fifth and sixth.
                        if (getScenesCodeVue(this@HospitalFragment) != 0) {
                            val group = requireView().findViewById<RadioGroup>(R.id.checkBoxAeyeVistion)
                            if (group.checkedRadioButtonId == R.id.nakedEyeCheckBox) {
                                frem = ReqPutPatientVisionFrem("vision", getMReId(), left.toString(), right.toString(), null, null)
                            } else {
                                frem = ReqPutPatientVisionFrem("cva", getMReId(), null, null, left.toString(), right.toString())
                            }
                        }
                        val call = api.putPatientVisionInfoFram(frem!!, apiKey)
                        call.getResp()
                    }
                }.recoverCatching {
                    Timber.e("出现异常$it")
                    Snackbar.make(requireView(), "上传失败，请重试", Snackbar.LENGTH_INDEFINITE)
                            .setAction(android.R.string.ok) { work?.invoke() }
                            .show()
                    null
                }.getOrNull()
            }

            work = {
                CoroutineScope(Dispatchers.Main).launch {
                    val resp = retry?.invoke()
                    if (resp != null) {
                        context!!.toast("上传成功")
                        // The id is cleared only after a successful upload, so a retry still sends
                        // the values for the same patient.
                        setMReId("")
                    }
                }
            }
            work?.invoke()
        } else if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            retryScan = {
                kotlin.runCatching {
                    withContext(Dispatchers.IO) {
                        Timber.d("获取数据")
                        val userData = api.getUserData(getMReId(), apiKey)
                        userData.getResp().result
                    }
                }.recoverCatching {
                    Timber.e("出现异常$it")
                    it.printStackTrace()
                    goToScan(this@HospitalFragment)
                    null
                }.getOrNull()
            }

            work = {
                CoroutineScope(Dispatchers.Main).launch {
                    // Null means the fetch failed and goToScan has already offered a rescan, so
                    // this coroutine stops.
                    val result = retryScan?.invoke() ?: kotlin.run { return@launch }
                    goToCheckView(this@HospitalFragment, result)
                }
            }
            work?.invoke()
            Timber.d("扫描回来")
        } else if (requestCode == 20027 && resultCode == Activity.RESULT_OK && data != null) {
            // demo mode: uploading is not supported
            Snackbar.make(requireView(), "演示模式，暂不支持上传数据", Snackbar.LENGTH_SHORT)
                    .show()
        }
    }

    /**
     * The fetched record goes under "scan data" and the checked radio button id under "current
     * type"; the activity's answer comes back to onActivityResult as REQUEST_HOSPITAL_CHECK.
     */
    internal fun goToCheckView(fragment: Fragment, result: RespPadUserData.RespResult?) {
        Timber.d("目前状态 : $mContext")
        val intent = Intent(mContext, PadCheckActivity::class.java)
        intent.putExtra("scan data", result)
        val group = fragment.requireView().findViewById<RadioGroup>(R.id.checkBoxAeyeVistion)
        intent.putExtra("current type", group.checkedRadioButtonId)
        fragment.startActivityForResult(intent, REQUEST_HOSPITAL_CHECK)
    }

    /**
     * The indefinite snackbar's OK restarts the scan with request code 0, which leads back into
     * the fetch branch of onActivityResult.
     */
    internal fun goToScan(fragment: Fragment) {
        Timber.d("目前状态 : $mContext     ${fragment.requireView().findViewById<TextView>(R.id.textView47)}")
        Snackbar.make(fragment.requireView().findViewById(R.id.textView47), "获取信息失败，请重新扫描", Snackbar.LENGTH_INDEFINITE)
                .setAction(android.R.string.ok) {
                    fragment.startActivityForResult(Intent(mContext, HospitalScanActivity::class.java), 0)
                }.show()
    }
}
