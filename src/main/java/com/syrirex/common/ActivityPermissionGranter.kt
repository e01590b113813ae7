/*
 * Drives a single runtime permission request for an activity and runs onGranted once the
 * permission is held. tryGrantPermission starts the flow: it runs onGranted at once, shows the
 * system prompt, or shows a dialog pointing to app settings. The activity must forward its
 * permission results to handleGrantResultIfNecessary and its resumes to resumeIfNecessary.
 * resumeIfNecessary only acts after tryGrantPermission has been called, which catches a grant made
 * in settings.
 */
package com.syrirex.common

import android.app.Activity
import android.content.pm.PackageManager
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import timber.log.Timber

class ActivityPermissionGranter(
    private val activity: Activity,
    private val permission: String,
    private val requestCode: Int,
    private val rationaleString: String,
    private val onGranted: () -> Unit
) {

    // avoid duplicated on grant invoked on resume & on request result
    private var isInvoked = false

    /**
     * isInvoked is never reset, so onGranted runs at most once per instance; clearing
     * isGrantInvoked stops later resumes from calling back in.
     */
    private fun invokeOnGranted() {
        if (isInvoked) return
        isInvoked = true
        isGrantInvoked = false
        onGranted()
    }

    private var isGrantInvoked = false
    fun tryGrantPermission() {
        isGrantInvoked = true
        Timber.d("try grant permission $permission")
        if (!isPermissionGranted()) {
            // The system request is shown unless the rationale flag is set (the user said no
            // before). Then the user gets the dialog pointing to settings.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(
                    activity,
                    permission
                )
            ) {
                ActivityCompat.requestPermissions(
                    activity,
                    arrayOf(permission),
                    requestCode
                )
            } else {
                leadUserToPermissionSettingsIfNecessary()
            }
        } else {
            invokeOnGranted()
        }
    }

    private fun isPermissionGranted() = ContextCompat.checkSelfPermission(
        activity,
        permission
    ) == PackageManager.PERMISSION_GRANTED

    /**
     * Results for other request codes are ignored, so one activity can host several granters.
     */
    fun handleGrantResultIfNecessary(requestCode: Int) {
        Timber.d("handle grant result $requestCode - ${this.requestCode}")
        if (requestCode != this.requestCode) {
            return
        }
        if (isPermissionGranted()) {
            invokeOnGranted()
        } else {
            Timber.d("user not grant the permission, should show reasonable?")
            // After a denial, false means the system will not prompt again, so only settings can
            // grant the permission; true means a plain denial and nothing is shown.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                Timber.d("user are not want we ask again, so we show the reason for this permission")
                leadUserToPermissionSettingsIfNecessary()
            }
        }
    }

    private fun leadUserToPermissionSettingsIfNecessary() {
        AlertDialog.Builder(activity)
            .setTitle("注意")
            .setMessage(rationaleString)
            .setPositiveButton(android.R.string.ok) { di, _ ->
                activity.goSettingsToEnablePermission()
                di.dismiss()
            }
            .setNegativeButton(android.R.string.cancel) { di, _ ->
                di.dismiss()
            }
            .show()

    }

    // must call resume with onrequestpermission result together, otherwise may trigger
    // invoke on granted which not desire

    fun resumeIfNecessary() {
        if (isGrantInvoked && isPermissionGranted()) {
            invokeOnGranted()
        }
    }

}
