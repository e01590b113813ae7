/*
 * Runs a QR scanner on the back camera, reads the scanned text as JSON, and sends it with the
 * device UUID to bind this device. The returned device name, API key and device id are saved in
 * preferences. onResume checks or requests the camera permission before showScanner makes this
 * fragment the scanner's delegate, so decoded text arrives in onScanQRCodeSuccess. That callback
 * keeps the request in `retry` and a coroutine launcher in `work`, both shared as fields, so a
 * failure dialog can run the same request again with `force` set. onPause stops recognition and
 * the camera, and the next onResume starts them again.
 */
package com.syrirex.ui.pad.fragments.scan

import android.app.AlertDialog
import android.content.pm.PackageManager
import android.hardware.Camera
import android.os.Bundle
import android.text.SpannableString
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.NavHostFragment
import cn.bingoogolapple.qrcode.core.QRCodeView
import cn.bingoogolapple.qrcode.zxing.ZXingView
import com.syrirex.R
import com.syrirex.common.DeviceHelper
import com.syrirex.common.Preference
import com.syrirex.common.amp
import com.syrirex.common.getResp
import com.syrirex.ui.view.AEyeButton
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.lorretec.api.api.Api
import com.lorretec.api.api.ReqBindingActivity
import com.lorretec.api.api.ReqScanCodeResult
import com.lorretec.api.api.RespAEye
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.android.ext.android.inject
import timber.log.Timber

class QRCodeHomeFragment : Fragment(), QRCodeView.Delegate {
    /**
     * Launches a coroutine that runs `retry` and shows the success dialog. It is kept as a field
     * so the failure dialog's OK button can start it again.
     */
    private var work: (() -> Unit)? = null
    /**
     * Returns the binding response on success, or null after it has shown the error dialog, so
     * `work` can tell the two outcomes apart.
     */
    private var retry: (suspend () -> RespAEye?)? = null
    val api by inject<Api>()
    /**
     * Raw text of the most recent scan; each new decode overwrites it.
     */
    private var scanCodeResult: String = ""
    private val navController by lazy { NavHostFragment.findNavController(this) }
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_scan_student_code, container, false)
    }


    override fun onScanQRCodeOpenCameraError() {

    }

    /**
     * Called by ZXingView with decoded text; a null result does nothing.
     */
    override fun onScanQRCodeSuccess(result: String?) {
        if (result != null) {
            scanCodeResult = result
            // set once the user confirms binding again after a failed attempt
            var force: Boolean? = null
            // Any exception while parsing makes the value null and shows a dialog. OK there
            // restarts spotting and Cancel finishes the activity.
            val scannedCode: ReqScanCodeResult? = try {
                Gson().fromJson(
                    scanCodeResult,
                    ReqScanCodeResult::class.java
                )
            } catch (e: Exception) {
                val dialogView =
                    View.inflate(context!!, R.layout.dialog_patient_info, null)
                val dialog = AlertDialog.Builder(context!!)
                    .setView(dialogView)
                    .setCancelable(false).create()
                dialogView.findViewById<AppCompatTextView>(R.id.vPatientName).text =
                    "温馨提示"
                dialogView.findViewById<AppCompatTextView>(R.id.vMessage).text =
                    SpannableString("无效二维码，请重试")
                dialogView.findViewById<AEyeButton>(R.id.vOk).setOnClickListener {
                    requireView().findViewById<ZXingView>(R.id.vQRCodeReader)
                        .startSpotAndShowRect()
                    dialog.dismiss()
                }
                dialogView.findViewById<AEyeButton>(R.id.vCancel).setOnClickListener {
                    activity?.finish()
                    dialog.dismiss()
                }
                dialog.show()
                null
            }
            // Stops recognition and hides the frame, so no further decodes arrive while the
            // request and its dialogs are pending.
            requireView().findViewById<ZXingView>(R.id.vQRCodeReader)
                .stopSpotAndHiddenRect()
            // Kept as a field so `work` can run the same request again; the closure captures
            // `scannedCode` and `force`, so a rerun sends whatever `force` holds at that
            // moment.
            retry = suspend {
                // Each Preference delegate reads and writes a persisted value under the given key
                // string, with false or "" as the default when nothing is stored.
                var DEVICE_BINDING_KEY by Preference(
                    context!!, "deice binding key", false
                )

                var DEVICE_BINDING_CODE_KEY by Preference(
                    context!!,
                    "deice binding code key", ""
                )
                var API_KEY by Preference(context!!, "api_key", "")
                var DEVICE_ID by Preference(context!!, "device_id", "")
                // Any exception from the request, from getResp or from the number conversions
                // below is caught and sent to the getOrElse branch.
                runCatching {
                    // The network call and the preference writes run on the IO dispatcher, off the
                    // main thread.
                    withContext(Dispatchers.IO) {
                        // Both device fields get DeviceHelper.getUUID(). organization_id is
                        // converted with toInt, so a non-numeric value throws here and is reported
                        // through the error dialog.
                        val call = api.bindingActivity(
                            ReqBindingActivity(
                                "Helloaeye-AIGlass",
                                DeviceHelper.getUUID(),
                                DeviceHelper.getUUID(),
                                organization_id = scannedCode!!.organization_id.toInt(),
                                id = scannedCode.id?.toInt(),
                                force = force
                            )
                        )
                        // getResp unwraps the call, and its result supplies the stored values. The
                        // binding flag is set to true only after the device name has been read
                        // from it.
                        val mun = getResp(call)
                        DEVICE_BINDING_CODE_KEY = mun.result.device_name
                        DEVICE_BINDING_KEY = true
                        API_KEY = mun.result.api_key
                        DEVICE_ID = mun.result.device_id
                        mun
                    }
                }.getOrElse { e ->
                    runCatching {
                        // The dialog is built inside its own runCatching, so a failure here, such
                        // as context!! throwing after the fragment detached, does not propagate
                        // and the branch still yields null.
                        val dialogView =
                            View.inflate(context!!, R.layout.dialog_patient_info, null)
                        val dialog = AlertDialog.Builder(context!!)
                            .setView(dialogView)
                            .setCancelable(false).create()
                        dialogView.findViewById<AppCompatTextView>(R.id.vPatientName).text =
                            "温馨提示"
                        dialogView.findViewById<AppCompatTextView>(R.id.vMessage).text =
                            SpannableString(e.message ?: e.toString())
                        dialogView.findViewById<AEyeButton>(R.id.vOk).setOnClickListener {
                            // Sets `force` before calling `work`, because `retry` reads the
                            // captured variable when it runs. The second attempt therefore sends
                            // force = true, where the first sent null.
                            force = true
                            work?.invoke()
                            dialog.dismiss()
                        }
                        dialogView.findViewById<AEyeButton>(R.id.vCancel).setOnClickListener {
                            activity?.finish()
                            dialog.dismiss()
                        }
                        dialog.show()
                    }
                    // Null tells `work` that the binding failed, so no success dialog appears.
                    null
                }
            }
            // lifecycleScope ties the coroutine to this fragment's lifecycle, so it is cancelled
            // when the fragment is destroyed.
            work = {
                lifecycleScope.launch {
                    retry?.let {
                        // apply runs only for a non-null response, that is, only after a
                        // successful binding.
                        it()?.apply {
                            val dialogView =
                                View.inflate(context!!, R.layout.dialog_patient_info, null)
                            val dialog = AlertDialog.Builder(context!!).setView(dialogView)
                                .setCancelable(false).create()
                            dialogView.findViewById<AppCompatTextView>(R.id.vPatientName).text =
                                "温馨提示"
                            dialogView.findViewById<AppCompatTextView>(R.id.vMessage).text =
                                SpannableString("绑定成功,返回主界面")
                            dialogView.findViewById<AEyeButton>(R.id.vOk).setOnClickListener {
                                activity?.finish()
                                dialog.dismiss()
                            }
                            // With Cancel hidden, the only way to close this dialog is OK, which
                            // finishes the activity.
                            dialogView.findViewById<AEyeButton>(R.id.vCancel).visibility = View.GONE
                            dialog.show()
                        }
                    }
                }
            }
            // First attempt, sent while `force` is still null.
            work?.invoke()

        }
    }

    override fun onCameraAmbientBrightnessChanged(isDark: Boolean) {

    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The back icon is routed to the activity's back handling.
        requireView().findViewById<AppCompatImageView>(R.id.back).setOnClickListener {
            activity?.onBackPressed()
        }

    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume to match onPause, which stops the camera; each return to this
        // screen reopens the scanner.
        attemptOpenScanner()
    }


    companion object {
        /**
         * Request code sent by grantCameraPermission and matched in onRequestPermissionsResult.
         */
        private const val RequestCode_Grant_Camera_Permission = 0
    }

    private fun attemptOpenScanner() {
        if (hasCameraPermission()) {
            showScanner()
        } else {
            attemptGrantCameraPermission()
        }
    }


    private fun attemptGrantCameraPermission() {
        // When the system says a rationale should be shown, an indefinite Snackbar waits for OK
        // before asking. Otherwise the request is made at once.
        if (shouldShowRequestPermissionRationale(android.Manifest.permission.CAMERA)) {
            Timber.d("show rationale")
            Snackbar.make(
                requireView(),
                "需要开启相机权限，是否同意？",
                Snackbar.LENGTH_INDEFINITE
            ).setAction(android.R.string.ok) {
                amp().logEvent("click ok to grant the camera permission")
                grantCameraPermission()
            }.show()
        } else {
            Timber.d("grant permission")
            grantCameraPermission()
        }
    }

    private fun grantCameraPermission() {
        requestPermissions(
            arrayOf(android.Manifest.permission.CAMERA),
            RequestCode_Grant_Camera_Permission
        )
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Results carrying other request codes are left to the superclass call above.
        if (requestCode == RequestCode_Grant_Camera_Permission) {
            showScanner()
        }
    }


    private fun hasCameraPermission(): Boolean {
        // Compared against PERMISSION_GRANTED; context!! throws if the fragment is not attached.
        return ContextCompat.checkSelfPermission(
            context!!,
            android.Manifest.permission.CAMERA
        ) == PackageManager.PERMISSION_GRANTED
    }


    private fun showScanner() {
        with(requireView().findViewById<ZXingView>(R.id.vQRCodeReader)) {
            // The delegate is set before the camera starts, so every decode reaches this
            // fragment's callbacks.
            setDelegate(this@QRCodeHomeFragment)
            startCamera(Camera.CameraInfo.CAMERA_FACING_BACK)
            // Starts recognition and shows the scan frame; onScanQRCodeSuccess stops both once a
            // code has been read.
            startSpotAndShowRect()
        }
    }


    override fun onPause() {
        super.onPause()
        // Recognition is stopped before the camera is released; onResume reverses both through
        // showScanner.
        with(requireView().findViewById<ZXingView>(R.id.vQRCodeReader)) {
            stopSpotAndHiddenRect()
            stopCamera()
        }

    }

}
