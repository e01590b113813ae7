/*
 * Shows the bind screen, where tapping the scan button opens a QR scanner fragment in the navHost
 * container once camera permission is granted. When the permission is missing,
 * attemptGrantCameraPermission asks for it, sometimes after a rationale snackbar. The answer
 * arrives in onRequestPermissionsResult, which then opens the scanner. Quick repeated taps on the
 * vision test image call testStart. Each resume checks getDevBindValue and may swap this screen
 * for BlueToothBindFragment(1).
 */
package com.syrirex.ui.pad.fragments.bind

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.syrirex.R
import com.syrirex.common.amp
import com.syrirex.common.getDevBindValue
import com.syrirex.common.isFastDoubleClick
import com.syrirex.common.testStart
import com.syrirex.ui.pad.fragments.scan.QRCodeFragment
import com.google.android.material.snackbar.Snackbar
import timber.log.Timber

class ScanBindFragment : Fragment(R.layout.fragment_pad_bind) {
    /**
     * Time of the last tap on the vision test image that did not start the demo; starting at 0
     * means the first tap only records the time.
     */
    private var firstPressedTime: Long = 0
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<AppCompatImageView>(R.id.visionTest).setOnClickListener {
            amp().logEvent("click start demo mode")
            // A second tap within 500 ms starts the demo mode
            if (System.currentTimeMillis() - firstPressedTime < 500) {
                testStart()
            } else {
                // A tap that starts the demo leaves this time unchanged, so taps at 1000, 1300 and
                // 1400 ms call testStart on both the second and third tap.
                firstPressedTime = System.currentTimeMillis()
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        requireView().findViewById<TextView>(R.id.scanBtn).setOnClickListener {
            amp().logEvent("click scan code")
            // The event is logged before this check, so taps ignored here are still logged.
            if (isFastDoubleClick()) return@setOnClickListener
            if (hasCameraPermission()) {
                // The back stack entry lets Back return here from the scanner; fragmentManager is
                // nullable, so a detached fragment skips the transaction without error.
                fragmentManager
                    ?.beginTransaction()
                    ?.replace(R.id.navHost, QRCodeFragment())
                    ?.addToBackStack(null)
                    ?.commit()
            } else {
                attemptGrantCameraPermission()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only request code 20027 with RESULT_OK and non-null data shows the short snackbar; every
        // other result is ignored.
        if (requestCode == 20027 && resultCode == Activity.RESULT_OK && data != null) {
            Snackbar.make(requireView(), "演示模式，暂不支持上传数据", Snackbar.LENGTH_SHORT).show()
        }
    }

    private fun attemptOpenScanner() {
        if (!hasCameraPermission()) {
            attemptGrantCameraPermission()
        }
    }

    private fun attemptGrantCameraPermission() {
        // When this is true, the request waits until the user taps OK on a snackbar that stays
        // until dismissed; otherwise the system dialog is requested at once.
        if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
            Snackbar.make(requireView(), "需要开启相机权限，是否同意？", Snackbar.LENGTH_INDEFINITE)
                .setAction(android.R.string.ok) {
                    amp().logEvent("click ok to grant the camera permission")
                    grantCameraPermission()
                }.show()
        } else {
            Timber.d("grant permission")
            grantCameraPermission()
        }
    }

    private fun grantCameraPermission() {
        // This request code is the one onRequestPermissionsResult matches before opening the
        // scanner.
        requestPermissions(arrayOf(Manifest.permission.CAMERA), RequestCode_Grant_Camera_Permission)
    }

    private fun hasCameraPermission(): Boolean {
        return ContextCompat.checkSelfPermission(
            requireContext(),
            Manifest.permission.CAMERA
        ) == PackageManager.PERMISSION_GRANTED
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The scanner opens only once the camera is allowed.
        if (requestCode == RequestCode_Grant_Camera_Permission && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            fragmentManager
                ?.beginTransaction()
                ?.replace(R.id.navHost, QRCodeFragment())
                ?.addToBackStack(null)
                ?.commit()
        }
    }

    override fun onResume() {
        super.onResume()
        // This runs on every resume, including after returning from the scanner; the replace adds
        // no back stack entry, so Back does not come back to this screen.
        if (getDevBindValue(this)) {
            fragmentManager
                ?.beginTransaction()
                ?.replace(R.id.navHost, BlueToothBindFragment(1))
                ?.commit()
        }
    }

    companion object {
        /**
         * Shared by grantCameraPermission and onRequestPermissionsResult, so both must keep using
         * this value.
         */
        private const val RequestCode_Grant_Camera_Permission = 0
    }
}
