/*
 * Shows a camera preview with a ZXing QR reader and displays each decoded text in a dialog. The
 * fragment registers itself as the reader's delegate, so decode results arrive in
 * onScanQRCodeSuccess. onResume opens the camera and starts recognition, and onPause stops both.
 * When a code is read, recognition pauses until the dialog's OK button restarts it, while Cancel
 * pops the back stack and leaves the screen.
 */
package com.syrirex.ui.mobile.fragments.vision_test_activity

import android.app.AlertDialog
import android.os.Bundle
import android.text.SpannableString
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import cn.bingoogolapple.qrcode.core.QRCodeView
import cn.bingoogolapple.qrcode.zxing.ZXingView
import com.syrirex.R
import com.syrirex.ui.view.AEyeButton
import com.lorretec.api.api.Api
import org.koin.android.ext.android.inject

class ScanStudentCodeHomeFragment : Fragment(), QRCodeView.Delegate {

    private val api: Api by inject()
    private val navController: NavController by lazy { NavHostFragment.findNavController(this) }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_scan_student_code, container, false)
    }

    override fun onCameraAmbientBrightnessChanged(isDark: Boolean) {

    }

    /**
     * A null result is ignored, so recognition keeps running and no dialog appears.
     */
    override fun onScanQRCodeSuccess(result: String?) {
        if (result != null) {
            val builder = AlertDialog.Builder(context!!)
            val alertView =
                View.inflate(context, R.layout.dialog_patient_info, null)
            // Being non-cancelable, the dialog cannot be closed by back press or an outside tap,
            // which leaves only the two buttons.
            val dialog = builder.setView(alertView).setCancelable(false).create()
            alertView.findViewById<AppCompatTextView>(R.id.vPatientName).setText("扫描结果")
            alertView.findViewById<AppCompatTextView>(R.id.vMessage).text = SpannableString(result)
            alertView.findViewById<AEyeButton>(R.id.vOk).setOnClickListener {
                // Only recognition is restarted here; the camera was never stopped, so the preview
                // is still live.
                view!!.findViewById<ZXingView>(R.id.vQRCodeReader).startSpotAndShowRect()
                dialog.dismiss()
            }
            alertView.findViewById<AEyeButton>(R.id.vCancel).setOnClickListener {
                // Leaving the screen triggers onPause, which stops the camera.
                fragmentManager?.popBackStack()
                dialog.dismiss()
            }
            dialog.show()
            // Recognition is stopped once the dialog is up, so no further results arrive until OK
            // is tapped.
            view!!.findViewById<ZXingView>(R.id.vQRCodeReader).stopSpotAndHiddenRect()
        }
    }

    override fun onScanQRCodeOpenCameraError() {

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The delegate is set here, before onResume starts recognition, so no result is missed.
        this.view!!.findViewById<ZXingView>(R.id.vQRCodeReader).setDelegate(this)
    }

    override fun onResume() {
        super.onResume()
        // Started on each resume, the first one included, as onPause stops both.
        this.view!!.findViewById<ZXingView>(R.id.vQRCodeReader).startCamera() // 打开后置摄像头开始预览，但是并未开始识别
        this.view!!.findViewById<ZXingView>(R.id.vQRCodeReader).startSpotAndShowRect()
    }

    override fun onPause() {
        super.onPause()
        this.view!!.findViewById<ZXingView>(R.id.vQRCodeReader).stopSpotAndHiddenRect()
        this.view!!.findViewById<ZXingView>(R.id.vQRCodeReader).stopCamera()
    }


}
