/*
 * Starts keep-alive services from the app's main process and keeps the caller's notification
 * config, service callback and run mode in public singleton fields. On Lollipop and later one
 * job-handling service is started, as a foreground service from Oreo on; older versions start a
 * local and a remote service instead. The fields stay null until startWork has run in the main
 * process.
 */
package com.dormetra.keepalive

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Process
import androidx.annotation.NonNull
import com.dormetra.keepalive.config.ForegroundNotification
import com.dormetra.keepalive.config.KeepLiveService
import com.dormetra.keepalive.service.JobHandlerService
import com.dormetra.keepalive.service.LocalService
import com.dormetra.keepalive.service.RemoteService

object KeepLive {
    fun startWork(
        @NonNull application: Application,
        @NonNull runMode: RunMode,
        @NonNull foregroundNotification: ForegroundNotification,
        keepLiveService: KeepLiveService
    ) {
        // In any process whose name differs from the package name, nothing is stored and no
        // service is started.
        if (isMain(application)) {
            // The fields are assigned before any service start is requested.
            this.foregroundNotification = foregroundNotification
            this.keepLiveService = keepLiveService
            this.runMode = runMode
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val intent = Intent(application, JobHandlerService::class.java)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // From Oreo on, the started service must call startForeground soon after this,
                    // or the system stops it.
                    application.startForegroundService(intent)
                } else {
                    application.startService(intent)
                }
            } else {
                val local = Intent(application, LocalService::class.java)
                val remote = Intent(application, RemoteService::class.java)
                application.startService(local)
                application.startService(remote)
            }
        }
    }

    @SuppressLint("NewApi")
    private fun isMain(app: Application): Boolean {
        val pid = Process.myPid()
        val activityManager =
            app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        var isMain = false
        var processName = ""
        // Finds this process by its pid; if no entry matches, the name never equals the package
        // name and the result is false.
        for (appProcess in activityManager.runningAppProcesses) {
            if (appProcess.pid == pid) {
                processName = appProcess.processName
                break
            }
        }
        if (processName == app.packageName) {
            isMain = true
        }
        return isMain
    }

    enum class RunMode {
        /**
         * 曲线救国模式
         */
        ENERGY,

        /**
         * 大力出奇迹
         */
        ROGUE
    }

    var foregroundNotification: ForegroundNotification? = null
    var keepLiveService: KeepLiveService? = null
    var runMode: RunMode? = null

}
