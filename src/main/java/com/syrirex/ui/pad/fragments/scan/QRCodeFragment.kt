/*
 * Scans a QR code with the back camera, parses its text as JSON into ReqScanCodeResult and sends a
 * binding request through Api, saving the returned device name, api key and device id into
 * preferences. onResume opens the scanner, asking for camera permission first if needed, and
 * onPause stops it; results arrive through the QRCodeView.Delegate callback. The scan handler
 * stores two lambdas in fields: retry runs the request on the IO dispatcher and turns any failure
 * into a dialog, while work launches retry in lifecycleScope and shows a success dialog. Pressing
 * OK on the error dialog sets force to true and calls work again, so the request is repeated with
 * that flag.
 */
package com.syrirex.ui.pad.fragments.scan

import android.Manifest
import android.app.AlertDialog
import android.content.pm.PackageManager
import android.hardware.Camera
import android.os.Bundle
import android.text.SpannableString
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.NavHostFragment
import cn.bingoogolapple.qrcode.core.QRCodeView
import com.syrirex.R
import com.syrirex.common.DeviceHelper
import com.syrirex.common.Preference
import com.syrirex.common.amp
import com.syrirex.common.getResp
import com.syrirex.common.isTablet
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.lorretec.api.api.Api
import com.lorretec.api.api.ReqBindingActivity
import com.lorretec.api.api.ReqScanCodeResult
import com.lorretec.api.api.RespAEye
import kotlinx.android.synthetic.main.dialog_patient_info.view.*
import kotlinx.android.synthetic.main.fragment_scan_student_code.view.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.android.ext.android.inject
import timber.log.Timber

class QRCodeFragment : Fragment(), QRCodeView.Delegate {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? =
        inflater.inflate(R.layout.fragment_scan_student_code, container, false)

    /**
     * Resolved through Koin on first access, not when the fragment is created.
     */
    private val api: Api by inject()

    /**
     * Keeps the raw text of the latest scan; it is overwritten before each parse.
     */
    private var scanCodeResult: String = ""

    /**
     * 扫描二维码之后，获取二维码数据
     */
    override fun onScanQRCodeSuccess(result: String?) {
        // A null result is ignored, so spotting is neither stopped nor restarted.
        result?.let {
            scanCodeResult = result
            // force starts as null and is captured by the retry lambda, so a later assignment from
            // the error dialog changes what the next request sends.
            var force: Boolean? = null
            var scannedCode: ReqScanCodeResult? = null
            try {

                // Any exception from Gson lands in the catch block, which shows a notice dialog
                // where OK restarts spotting and cancel leaves the screen.
                scannedCode = Gson().fromJson(scanCodeResult, ReqScanCodeResult::class.java)

            } catch (e: Exception) {

                val view =
                    View.inflate(context!!, R.layout.dialog_patient_info, null)
                val dialog = AlertDialog.Builder(context!!)
                    .setView(view)
                    .setCancelable(false)
                    .create()
                view.vPatientName.text = "温馨提示"
                view.vMessage.text = SpannableString("无效二维码，请重试")
                view.vOk.setOnClickListener {
                    this.view!!.vQRCodeReader.startSpotAndShowRect()
                    dialog.dismiss()
                }
                view.vCancel.setOnClickListener {
                    // On tablets the fragment manager's back stack is popped; on other devices the
                    // navigation controller navigates up.
                    if (isTablet) {
                        if (fragmentManager != null) {
                            fragmentManager?.popBackStack()
                        }
                    } else {
                        navController.navigateUp()
                    }
                    dialog.dismiss()
                }
                dialog.show()

            }

            // Spotting stops right after a scan, so no second result arrives while the request
            // runs or a dialog is open.
            view!!.vQRCodeReader.stopSpotAndHiddenRect()

            // Each call rebuilds the Preference delegates; assigning to them inside apply stores
            // the new values. The lambda returns the response, or null after a failure.
            retry = {
                var devBindValue by Preference(context!!, "deice binding key", false)
                var devValue by Preference(context!!, "deice binding code key", "")
                var apiKey by Preference(context!!, "api_key", "")
                var deviceId by Preference(context!!, "device_id", "")
                runCatching {
                    // The value of getResp becomes the value of withContext and so the result of
                    // retry when nothing throws.
                    withContext(Dispatchers.IO) {
                        getResp(
                            api.bindingActivity(
                                ReqBindingActivity(
                                    "Helloaeye-AIGlass",
                                    DeviceHelper.getUUID(),
                                    DeviceHelper.getUUID(),
                                    scannedCode!!.organization_id.toInt(),
                                    scannedCode!!.id?.toInt(),
                                    force
                                )
                            )
                        ).apply {
                            // These assignments go through the Preference delegates, and
                            // devBindValue set to true records that the binding succeeded.
                            devValue = this.result.device_name
                            devBindValue = true
                            apiKey = this.result.api_key
                            deviceId = this.result.device_id
                        }
                    }
                }.recoverCatching {
                    // Any exception from the request block is shown with its message, falling back
                    // to its toString when the message is null.
                    val view =
                        View.inflate(context!!, R.layout.dialog_patient_info, null)
                    val dialog = AlertDialog.Builder(context!!)
                        .setView(view)
                        .setCancelable(false)
                        .create()
                    view.vPatientName.text = "温馨提示"
                    view.vMessage.text = SpannableString(it.message ?: it.toString())
                    view.vOk.setOnClickListener {
                        // Sets force to true before running work again, so the repeated request
                        // reuses the same scannedCode with force set.
                        force = true
                        work?.invoke()
                        dialog.dismiss()
                    }
                    view.vCancel.setOnClickListener {
                        if (isTablet) {
                            if (fragmentManager != null) {
                                fragmentManager?.popBackStack()
                            }
                        } else {
                            navController.navigateUp()
                        }
                        dialog.dismiss()
                    }
                    dialog.show()
                    // The recovered value is null, so getOrNull yields null and work skips the
                    // success dialog.
                    null
                }.getOrNull()
            }

            // Launching in lifecycleScope ties the coroutine to the fragment's lifecycle, so it is
            // cancelled when that lifecycle is destroyed.
            work = {
                lifecycleScope.launch {
                    val resp = retry?.invoke()
                    // A null response means the failure was already shown by retry, so nothing
                    // more is done here.
                    if (resp != null) {
                        val view =
                            View.inflate(context!!, R.layout.dialog_patient_info, null)
                        val dialog = AlertDialog.Builder(context!!)
                            .setView(view)
                            .setCancelable(false)
                            .create()
                        view.vPatientName.text = "温馨提示"
                        view.vMessage.text = SpannableString("绑定成功,返回主界面")
                        view.vOk.setOnClickListener {
                            // On success the back stack is popped on every device type, unlike the
                            // cancel buttons, which navigate up on phones.
                            fragmentManager?.popBackStack()
                            dialog.dismiss()
                        }
                        // The success dialog offers only OK.
                        view.vCancel.visibility = View.GONE
                        dialog.show()
                    }
                }
            }

            // Starts the first request for this scan.
            work?.invoke()

        }
    }

    /**
     * Both lambdas are replaced on every scan and read again when the error dialog calls work.
     */
    private var retry: (suspend () -> RespAEye?)? = null

    private var work: (() -> Unit)? = null

    override fun onCameraAmbientBrightnessChanged(isDark: Boolean) {

    }

    override fun onScanQRCodeOpenCameraError() {

    }

    /**
     * The back button hands off to the activity's own back handling.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        this.view!!.back.setOnClickListener {
            activity?.onBackPressed()
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, paired with onPause, which stops the camera.
        attemptOpenScanner()
    }

    private fun attemptOpenScanner() {
        if (hasCameraPermission()) {
            showScanner()
        } else {
            attemptGrantCameraPermission()
        }
    }

    private fun attemptGrantCameraPermission() {
        // When a rationale is due, an indefinite snackbar appears and the permission request is
        // sent only from its OK action.
        if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
            Timber.d("show rationale")
            Snackbar.make(
                view!!,
                "需要开启相机权限，是否同意？",
                Snackbar.LENGTH_INDEFINITE
            )
                .setAction(android.R.string.ok) {
                    // Logs the tap through amp() before the system permission dialog is requested.
                    amp().logEvent("click ok to grant the camera permission")
                    grantCameraPermission()
                }
                .show()
        } else {
            Timber.d("grant permission")
            grantCameraPermission()
        }
    }

    private fun grantCameraPermission() {
        requestPermissions(
            arrayOf(Manifest.permission.CAMERA),
            RequestCode_Grant_Camera_Permission
        )
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only this fragment's request code is handled; for it the scanner is started once the
        // permission dialog closes.
        if (requestCode == RequestCode_Grant_Camera_Permission) {
            showScanner()
        }
    }

    private fun hasCameraPermission(): Boolean =
        ContextCompat.checkSelfPermission(
            context!!,
            Manifest.permission.CAMERA
        ) == PackageManager.PERMISSION_GRANTED

    private fun showScanner() {
        // The delegate is set before the camera starts, so every decoded result reaches
        // onScanQRCodeSuccess.
        view!!.vQRCodeReader.setDelegate(this)
        view!!.vQRCodeReader.startCamera(Camera.CameraInfo.CAMERA_FACING_BACK)
        view!!.vQRCodeReader.startSpotAndShowRect()
    }

    override fun onPause() {
        super.onPause()
        // Stops spotting before the camera, the reverse of the order used in showScanner.
        view!!.vQRCodeReader.stopSpotAndHiddenRect()
        view!!.vQRCodeReader.stopCamera()
    }

    /**
     * Looked up once on first use and used by the cancel buttons on devices that are not tablets.
     */
    internal val navController by lazy { NavHostFragment.findNavController(this) }

    companion object {

        /**
         * Must match the check in onRequestPermissionsResult, or the scanner would not start after
         * the request.
         */
        private const val RequestCode_Grant_Camera_Permission = 0

    }

}
