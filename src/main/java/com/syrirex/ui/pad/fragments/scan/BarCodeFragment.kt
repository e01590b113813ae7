/*
 * Shows a front-camera barcode scanner that accepts only codes whose first character is r or R. An
 * accepted code is stored in mReId and the host activity finishes with RESULT_OK; any other code
 * opens a dialog whose OK resumes scanning. The camera is started by showScanner after the
 * permission check or the permission answer, started again in onResume and stopped in onPause.
 * This fragment is set as the scanner's result handler in showScanner and on each resume.
 */
package com.syrirex.ui.pad.fragments.scan

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.hardware.Camera
import android.os.Bundle
import android.text.SpannableString
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.syrirex.R
import com.syrirex.common.amp
import com.syrirex.common.mReId
import com.syrirex.ui.view.AEyeButton
import com.google.android.material.snackbar.Snackbar
import com.google.zxing.Result
import com.lorretec.api.api.Api
import kotlinx.android.synthetic.main.fragment_scan_student_code_pad.*
import me.dm7.barcodescanner.zxing.ZXingScannerView
import org.koin.android.ext.android.inject
import timber.log.Timber

class BarCodeFragment : Fragment(), ZXingScannerView.ResultHandler {

    private val api by inject<Api>()

    companion object {
        private const val RequestCode_Grant_Camera_Permission = 0
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
            R.layout.fragment_scan_student_code_pad,
            container,
            false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Preview options are set once, when the view is created, before any camera is opened.
        requireView().findViewById<ZXingScannerView>(R.id.scanner).apply {
            setupCameraPreview(null)
            setLaserEnabled(true)
            setAutoFocus(true)
            setAspectTolerance(.5f)
        }
        attemptOpenScanner()

        requireView().findViewById<AppCompatImageView>(R.id.back).setOnClickListener {
            activity?.onBackPressed()
        }
    }

    override fun onResume() {
        super.onResume()
        // Pairs with stopCamera in onPause; resumeCameraPreview also sets this fragment as the
        // handler again.
        scanner.startCamera(Camera.CameraInfo.CAMERA_FACING_FRONT)
        scanner.resumeCameraPreview(this)
    }

    private fun attemptOpenScanner() {
        if (hasCameraPermission()) {
            showScanner()
        } else {
            attemptGrantCameraPermission()
        }
    }

    private fun attemptGrantCameraPermission() {
        // When the system asks for a rationale, the request waits until the user accepts the
        // snackbar; otherwise it is made at once.
        if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
            Timber.d("show rationale")
            Snackbar.make(requireView(), "需要开启相机权限，是否同意？", Snackbar.LENGTH_INDEFINITE)
                .setAction(android.R.string.ok) {
                    amp().logEvent("click ok to grant the camera permission")
                    grantCameraPermission()
                }.show()
            return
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
        if (requestCode == RequestCode_Grant_Camera_Permission) {
            showScanner()
        }
    }

    private fun hasCameraPermission(): Boolean {
        val permission = ContextCompat.checkSelfPermission(
            requireContext(),
            Manifest.permission.CAMERA
        )
        return permission == PackageManager.PERMISSION_GRANTED
    }

    private fun showScanner() {
        scanner.setResultHandler(this)
        scanner.startCamera(Camera.CameraInfo.CAMERA_FACING_FRONT)
    }

    override fun handleResult(rawResult: Result?) {

        rawResult?.apply {
            // Only the first character decides, compared in lower case, so texts starting with R
            // and with r both pass and the whole text is kept.
            when (text.first().toString().toLowerCase()) {
                "r" -> {
                    // Stored in the shared mReId before the activity finishes, so whoever handles
                    // the OK result can read it.
                    mReId = text
                    activity?.run {
                        setResult(Activity.RESULT_OK)
                        finish()
                    }
                }
                else -> {

                    // Built as non-cancelable, so it closes only through its two buttons.
                    val view = View.inflate(requireContext(), R.layout.dialog_patient_info, null)

                    val dialog = AlertDialog.Builder(requireContext())
                        .setView(view)
                        .setCancelable(false)
                        .create()

                    view.findViewById<AppCompatTextView>(R.id.vPatientName).apply {
                        text = "温馨提示"
                    }

                    view.findViewById<AppCompatTextView>(R.id.vMessage).apply {
                        text = SpannableString("无效条形码，请重试")
                    }

                    view.findViewById<AEyeButton>(R.id.vOk).apply {
                        setOnClickListener {
                            // The scanner delivers no further codes until resumeCameraPreview sets
                            // a handler again, so OK resumes scanning, while Cancel leaves the
                            // preview paused until the fragment resumes.
                            requireView().findViewById<ZXingScannerView>(R.id.scanner)
                                .resumeCameraPreview(this@BarCodeFragment)
                            requireView().findViewById<ZXingScannerView>(R.id.scanner).apply {
                                visibility = View.VISIBLE
                            }
                            dialog.dismiss()
                        }
                    }

                    view.findViewById<AEyeButton>(R.id.vCancel).apply {
                        setOnClickListener {
                            dialog.dismiss()
                        }
                    }
                    dialog.show()
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Releases the camera while the fragment is paused; onResume opens it again.
        scanner.stopCamera()
    }

}
