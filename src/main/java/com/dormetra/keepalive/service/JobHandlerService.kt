package com.dormetra.keepalive.service

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Intent

/**
 * Started in the foreground from Lollipop on; a periodic job then starts [LocalService] and
 * [RemoteService] again whenever it runs.
 */
class JobHandlerService : JobService() {
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForeground(LocalService.NOTIFICATION_ID, LocalService.keepLiveNotification(this))
        startKeepLiveServices()
        (getSystemService(JOB_SCHEDULER_SERVICE) as JobScheduler).schedule(
            JobInfo.Builder(JOB_ID, ComponentName(this, JobHandlerService::class.java))
                .setPeriodic(15 * 60 * 1000L)
                .setPersisted(true)
                .build()
        )
        return START_STICKY
    }

    override fun onStartJob(params: JobParameters?): Boolean {
        startKeepLiveServices()
        return false
    }

    override fun onStopJob(params: JobParameters?) = false

    private fun startKeepLiveServices() {
        startService(Intent(this, LocalService::class.java))
        startService(Intent(this, RemoteService::class.java))
    }

    companion object {
        private const val JOB_ID = 13692
    }
}
