/*
 * Scans a bar code with the camera and binds the scanned code through one of two view models. The
 * start button checks camera permission and asks for it if needed, then slides the intro panel
 * away and starts the scanner. The intro panel's visibility is the shared state that onResume and
 * handleResult read to tell whether scanning has begun. Each decoded result opens a confirmation
 * dialog: confirming calls bindGlass, while cancelling or an unrecognized code resumes the preview
 * through reScan. Inside VTStepsActivity the shared steps view model drives navigation to the next
 * step, and elsewhere the fragment's own view model toasts and pops back. Errors show network or
 * API problem panels in a child container, and each panel removes itself and rescans.
 */
package com.syrirex.ui.mobile.fragments.bindDevice

import android.Manifest
import android.annotation.SuppressLint
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import com.syrirex.R
import com.syrirex.authenticator.Authenticator
import com.syrirex.common.amp
import com.syrirex.common.handleException
import com.syrirex.common.toast
import com.syrirex.ui.mobile.activities.VTStepsActivity
import com.syrirex.ui.mobile.fragments.problem.BindGlassProblemFragment
import com.syrirex.ui.mobile.fragments.problem.ServerBrokenFragment
import com.syrirex.ui.mobile.fragments.vt.vtSteps.VTStepsViewModel
import com.syrirex.ui.mobile.fragments.vt.vtSteps.steps.VTStep2CreateNewProfileFragment
import com.syrirex.ui.mobile.fragments.vt.vtSteps.steps.VTStep3ChooseProfileFragment
import com.syrirex.ui.mobile.fragments.vt.vtSteps.steps.VTStep4TipsFragment
import com.syrirex.ui.view.AEyeButton
import com.google.android.material.snackbar.Snackbar
import com.google.zxing.Result
import me.dm7.barcodescanner.zxing.ZXingScannerView
import org.json.JSONObject
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel
import timber.log.Timber

/**
 * Acts as the scanner's result handler, so handleResult receives decoded frames once the camera is
 * started with this as its handler.
 */
class BindDeviceFragment : Fragment(), ZXingScannerView.ResultHandler {

    private val authenticator: Authenticator by inject()

    /**
     * Scoped to the host activity, so the steps in VTStepsActivity share this instance and its
     * navigation events.
     */
    private val vtViewModel: VTStepsViewModel by sharedViewModel()
    /**
     * The fragment's own view model, used only when the host is not VTStepsActivity.
     */
    private val bdViewModel: BindDeviceViewModel by viewModel()

    /**
     * Holds the last decoded text. It is set on every result, even one that fails the format
     * check, and is read by bindGlass, the analytics events and the API error panel.
     */
    private var glassCode: String? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_bind_device, container, false)
    }

    @SuppressLint("NewApi")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Only configures the preview here: no handler is set and the camera is not started until
        // showScanner. An aspect tolerance of 0.5 lets preview sizes differ from the view's ratio
        // by up to that amount.
        requireView().findViewById<ZXingScannerView>(R.id.scanner).apply {
            setupCameraPreview(null)
            setLaserEnabled(true)
            setAutoFocus(true)
            setAspectTolerance(.5f)
        }
        requireView().findViewById<AEyeButton>(R.id.startScan).setOnClickListener {
            amp().logEvent("click start scan")

            attemptOpenScanner()
        }

        // Colors the highlighted part of the prompt. The two-argument fromHtml needs API 24, which
        // the NewApi suppression on this method covers.
        requireView().findViewById<TextView>(R.id.textView8).apply {
            text = Html.fromHtml("对准 <font color='#4E7EEE'>「SM条形码」</font>扫描", Html.FROM_HTML_MODE_LEGACY)
        }
    }

    /**
     * With permission already granted, scanning starts at once; otherwise the request is made and
     * onRequestPermissionsResult finishes the path.
     */
    private fun attemptOpenScanner() {
        if (hasCameraPermission())
            showScanner()
        else
            attemptGrantCameraPermission()
    }

    private fun attemptGrantCameraPermission() {
        // After an earlier denial the rationale check is true, so an indefinite snackbar is shown
        // first and the system dialog opens only when its OK action is tapped.
        if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
            Timber.d("show rationale")
            Snackbar.make(requireView(), "需要开启相机权限，是否同意？", Snackbar.LENGTH_INDEFINITE)
                .setAction(android.R.string.ok) {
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
        // Uses the fragment's own requestPermissions so the answer arrives in this fragment's
        // onRequestPermissionsResult.
        requestPermissions(arrayOf(Manifest.permission.CAMERA), RequestCode_Grant_Camera_Permission)
    }

    /**
     * Slides the intro panel down by its own height, then hides it and starts the camera when the
     * animation ends. Setting it to GONE is what marks scanning as active for onResume and
     * handleResult.
     */
    private fun showScanner() {
        requireView().findViewById<View>(R.id.introPanel).animate()
            .translationY(requireView().findViewById<View>(R.id.introPanel).height.toFloat())
            .withEndAction {
                requireView().findViewById<View>(R.id.introPanel).visibility = View.GONE
                requireView().findViewById<ZXingScannerView>(R.id.scanner).setResultHandler(this)
                requireView().findViewById<ZXingScannerView>(R.id.scanner).startCamera()
            }
            .start()
    }

    private fun hasCameraPermission(): Boolean =
        ContextCompat.checkSelfPermission(
            requireContext(),
            Manifest.permission.CAMERA
        ) == PackageManager.PERMISSION_GRANTED

    /**
     * Locks portrait and sets up the action bar, then subscribes according to the host: in the
     * step flow to navigation, bind and error events, and elsewhere to the local bind result and
     * errors.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        if (activity is AppCompatActivity) {
            val act = activity as AppCompatActivity
            act.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

            act.supportActionBar?.apply {
                title = act.getString(R.string.fragment_title_bind_device)
                setDisplayHomeAsUpEnabled(true)
            }
        }

        if (activity is VTStepsActivity) {

            with(vtViewModel) {
                // Each navigation event pops the top back stack entry before adding the next step,
                // so that step takes the popped entry's place instead of stacking on top of it.
                isGoChooseProfile.observe(viewLifecycleOwner, Observer { event ->
                    if (event != null) {
                        this@BindDeviceFragment.fragmentManager?.apply {
                            popBackStack()
                            beginTransaction().replace(
                                R.id.navHost,
                                VTStep3ChooseProfileFragment()
                            ).addToBackStack(null).commit()
                        }
                    }
                })

                isGoEnrollNewProfile.observe(viewLifecycleOwner, Observer { event ->
                    if (event != null) {
                        this@BindDeviceFragment.fragmentManager?.apply {
                            popBackStack()
                            beginTransaction().replace(
                                R.id.navHost,
                                VTStep2CreateNewProfileFragment()
                            ).addToBackStack(null).commit()
                        }
                    }
                })

                isGoVisionTestTips.observe(viewLifecycleOwner, Observer { event ->
                    if (event != null) {
                        this@BindDeviceFragment.fragmentManager?.apply {
                            popBackStack()
                            beginTransaction().replace(
                                R.id.navHost,
                                VTStep4TipsFragment()
                            ).addToBackStack(null).commit()
                        }
                    }
                })

                // Only a toast here; moving on is left to the navigation events above.
                bindSuccess.observe(viewLifecycleOwner, Observer { success ->
                    if (success != null) {
                        this@BindDeviceFragment.context?.toast("绑定成功")
                    }
                })

                error.observe(viewLifecycleOwner, Observer { err ->
                    if (err != null) {
                        // Both error panels are passed as callbacks, matching showNetworkError()
                        // and showApiError(code, error).
                        this@BindDeviceFragment.context?.handleException(err, this@BindDeviceFragment::showNetworkError, this@BindDeviceFragment::showApiError)
                    }
                })
            }
        } else {
            with(bdViewModel) {
                bindSuccess.observe(viewLifecycleOwner, Observer { success ->
                    if (success != null) {
                        this@BindDeviceFragment.context?.toast("绑定成功")

                        // Outside the step flow, a successful bind closes this screen by popping
                        // back.
                        this@BindDeviceFragment.fragmentManager?.popBackStack()
                    }
                })

                error.observe(viewLifecycleOwner, Observer { err ->
                    if (err != null) {
                        this@BindDeviceFragment.context?.handleException(err, this@BindDeviceFragment::showNetworkError, this@BindDeviceFragment::showApiError)
                    }
                })
            }
        }

    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Ignores the request code and the grant results and rechecks the permission itself, so
        // after a denial the intro panel stays in place and the start button can be pressed again.
        if (hasCameraPermission())
            showScanner()
    }

    override fun onResume() {
        super.onResume()

        // Restarts the camera only if scanning had begun before the pause; while the panel is
        // visible the camera stays off until the button is pressed.
        if (requireView().findViewById<View>(R.id.introPanel).visibility == View.GONE) {
            requireView().findViewById<ZXingScannerView>(R.id.scanner).setResultHandler(this)
            requireView().findViewById<ZXingScannerView>(R.id.scanner).startCamera()
        }
    }

    override fun onPause() {
        super.onPause()
        // Releases the camera whenever the fragment leaves the foreground; onResume restarts it.
        requireView().findViewById<ZXingScannerView>(R.id.scanner).stopCamera()
    }

    /**
     * Puts a network error panel in problemContainer under the tag "network-error". Its refresh
     * callback finds that tag to remove the panel and then resumes scanning.
     */
    fun showNetworkError() {
        childFragmentManager.beginTransaction()
            .replace(R.id.problemContainer, ServerBrokenFragment().apply {
                onRefreshListener = {
                    this@BindDeviceFragment.childFragmentManager.apply {
                        findFragmentByTag("network-error")?.let { fragment ->
                            beginTransaction()
                                .remove(fragment)
                                .commit()
                        }
                    }

                    reScan()
                }
            }, "network-error")
            .commit()
    }

    /**
     * Shows an API error panel built from the scanned code, the error message and the code. Its
     * rescan listener removes the "api-error" fragment by tag and then resumes scanning.
     */
    fun showApiError(code: Int, error: String) {
        childFragmentManager.beginTransaction()
            .replace(
                R.id.problemContainer,
                BindGlassProblemFragment.newInstance(glassCode!!, error, code).apply {
                    onReScanListener = {
                        this@BindDeviceFragment.childFragmentManager.apply {
                            findFragmentByTag("api-error")?.let { fragment ->
                                Timber.d("remove api error fragment")

                                beginTransaction()
                                    .remove(fragment)
                                    .commit()
                            }
                        }

                        reScan()
                    }
                },
                "api-error"
            )
            .commit()
    }

    override fun handleResult(result: Result?) {
        // Results are ignored until showScanner has hidden the intro panel.
        if (requireView().findViewById<View>(R.id.introPanel).visibility == View.VISIBLE)
            return

        if (result != null) {
            glassCode = result.text

            // Accepts only text that starts with "SN:JHJ" and is exactly 16 characters long, so 10
            // characters follow the 6-character prefix. A 15-character text with that prefix goes
            // to the wrong-code dialog instead.
            if (result.text.startsWith("SN:JHJ") && result.text.length == 16) {
                AlertDialog.Builder(requireContext()).apply {
                    val inflater = LayoutInflater.from(this@BindDeviceFragment.context)
                    // The fragment's root is passed only so the layout params resolve; the view is
                    // not attached to it, since the dialog hosts it.
                    setView(inflater.inflate(R.layout.dialog_zbar_code, requireView() as ViewGroup, false).apply {
                        findViewById<TextView>(R.id.zbarCode).text = result.text
                    })
                    setTitle(R.string.dialog_confirm_glass_id)
                    // Not cancelable, so the dialog closes only through its buttons, and each
                    // button decides whether scanning resumes.
                    setCancelable(false)
                    setPositiveButton(android.R.string.ok) { di, _ ->
                        amp().logEvent("click ok to bind glass", JSONObject().apply {
                            put("glass id",glassCode)
                        })

                        // Confirming binds without resuming the preview. Further scans come
                        // through the error panels' rescan callbacks.
                        bindGlass()
                        di.dismiss()
                    }
                    setNegativeButton(android.R.string.cancel) { di, _ ->
                        amp().logEvent("click cancel when bind glass", JSONObject().apply {
                            put("glass id",glassCode)
                        })

                        di.dismiss()
                        reScan()
                    }
                }.show()
            } else {
                // For any other text the dialog shows a wrong-code message in place of the scanned
                // text, and OK resumes scanning.
                AlertDialog.Builder(requireContext()).apply {
                    val inflater = LayoutInflater.from(this@BindDeviceFragment.context)
                    setView(inflater.inflate(R.layout.dialog_zbar_code, requireView() as ViewGroup, false).apply {
                        findViewById<TextView>(R.id.zbarCode).apply {
                            text = getString(R.string.toast_wrong_zbar_code)
                        }
                    })
                    setTitle(R.string.dialog_confirm_glass_id)
                    setCancelable(false)
                    setPositiveButton(android.R.string.ok) { di, _ ->
                        amp().logEvent("click ok to re-scan the bar code")
                        
                        reScan()
                        di.dismiss()
                    }
                }.show()
            }
        }
    }

    private fun bindGlass() {
        // Does nothing when no code has been scanned. Inside the step flow the steps' view model
        // binds, so its events route on to the next step.
        if (glassCode != null)
            if (activity is VTStepsActivity) vtViewModel.bindGlass(glassCode!!) else bdViewModel.bindGlass(glassCode!!)
    }

    /**
     * Passes this as the handler again so the next decoded frame reaches handleResult.
     */
    private fun reScan() {
        Timber.d("re scan")
        requireView().findViewById<ZXingScannerView>(R.id.scanner).resumeCameraPreview(this)
    }

    companion object {
        /**
         * The only request code used; onRequestPermissionsResult does not compare against it.
         */
        private const val RequestCode_Grant_Camera_Permission = 0
    }
}
