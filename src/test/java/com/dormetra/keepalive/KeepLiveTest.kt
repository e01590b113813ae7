/*
 * Robolectric tests of KeepLive.startWork. Each test passes a Caller, an Application attached to
 * the test app that logs its service starts into events, and a worker that logs onWorking and
 * onStop. The tests then run the queued services through Robolectric and compare the whole event
 * log. KeepLive's static keepLiveService and foregroundNotification are cleared before each test,
 * and SDK_INT is restored after each one because one test lowers it.
 */
package com.dormetra.keepalive

import android.app.ActivityManager
import android.app.Application
import android.app.Notification
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Looper
import android.os.Process
import com.dormetra.keepalive.config.ForegroundNotification
import com.dormetra.keepalive.config.ForegroundNotificationClickListener
import com.dormetra.keepalive.config.KeepLiveService
import com.dormetra.keepalive.service.JobHandlerService
import com.dormetra.keepalive.service.LocalService
import com.dormetra.keepalive.service.RemoteService
import com.syrirex.AppTest
import com.syrirex.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** C2: keep-alive for a caller that starts it, and the rules it rests on. */
class KeepLiveTest : AppTest() {
    /**
     * A single ordered log shared by the caller, the worker and the notification listener;
     * assertions compare the entire list, so both order and count matter.
     */
    private val events = mutableListOf<String>()

    /** The caller: the application that hands itself to KeepLive, noting how Android is asked to start a service. */
    private inner class Caller : Application() {
        init {
            // Routes this Application's Context calls to the test app, so super's service starts
            // reach Robolectric's queue of started intents.
            attachBaseContext(app)
        }

        override fun startForegroundService(service: Intent): ComponentName? {
            // Records only the simple class name, for example "foreground JobHandlerService".
            events += "foreground ${service.component?.className?.substringAfterLast('.')}"
            return super.startForegroundService(service)
        }

        override fun startService(service: Intent): ComponentName? {
            events += "start ${service.component?.className?.substringAfterLast('.')}"
            return super.startService(service)
        }
    }

    private val worker = object : KeepLiveService {
        override fun onWorking() {
            events += "working"
        }

        override fun onStop() {
            events += "stopped"
        }
    }

    private val notification = ForegroundNotification("视力筛查", "正在运行", R.drawable.ic_icon_px_fortyeight, object : ForegroundNotificationClickListener {
        override fun foregroundNotificationClick(context: Context, intent: Intent) {
            events += "clicked"
        }
    })

    /**
     * Captured when the test instance is built, before any test changes it.
     */
    private val sdk = Build.VERSION.SDK_INT

    @Before
    fun forgetEarlierCallers() {
        // KeepLive keeps its callbacks in static fields, so without this reset an earlier test's
        // worker or notification could still answer.
        KeepLive.keepLiveService = null
        KeepLive.foregroundNotification = null
    }

    @After
    fun restoreSdk() = ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)

    /**
     * Builds the service for the queued intent and delivers one start command with flags 0 and
     * start id 1.
     */
    private fun <T : Service> run(service: Class<T>, intent: Intent) = Robolectric.buildService(service, intent).create().startCommand(0, 1)

    /**
     * Pops queued start intents in the order they were made; null once the queue is empty.
     */
    private fun nextService() = shadowOf(app).nextStartedService

    @Test
    fun startWorkRunsTheServicesInTheForegroundAndTellsTheCaller() {
        KeepLive.startWork(Caller(), KeepLive.RunMode.ENERGY, notification, worker)

        val job = run(JobHandlerService::class.java, nextService())
        assertEquals(LocalService.NOTIFICATION_ID, shadowOf(job.get()).lastForegroundNotificationId)
        assertEquals("视力筛查", shadowOf(job.get()).lastForegroundNotification.extras.getString(Notification.EXTRA_TITLE))
        // Running JobHandlerService queues LocalService and then RemoteService. Neither appears in
        // events, so they are not started through the Caller.
        val started = listOf(nextService(), nextService())
        assertEquals(listOf(LocalService::class.java.name, RemoteService::class.java.name), started.map { it.component!!.className })
        val local = run(LocalService::class.java, started[0])
        run(RemoteService::class.java, started[1])
        local.destroy()

        // "working" comes from running the services and "stopped" from destroying LocalService;
        // the caller itself saw only the foreground start.
        assertEquals(listOf("foreground JobHandlerService", "working", "stopped"), events)
    }

    @Test
    fun tapOnTheKeepAliveNotificationReachesTheCallersClickHandler() {
        KeepLive.startWork(Caller(), KeepLive.RunMode.ENERGY, notification, worker)
        val job = run(JobHandlerService::class.java, nextService()).get()

        shadowOf(job).lastForegroundNotification.contentIntent.send()
        // Sending the PendingIntent posts work to the main looper, and idling runs it so the click
        // handler can log "clicked".
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(listOf("foreground JobHandlerService", "clicked"), events)
    }

    @Test
    fun beforeAndroid8TheServiceIsStartedPlainly() {
        // N_MR1 is below Android 8, so startWork is expected to use plain startService.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.N_MR1)

        KeepLive.startWork(Caller(), KeepLive.RunMode.ENERGY, notification, worker)

        assertEquals(listOf("start JobHandlerService"), events)
    }

    @Test
    fun startWorkOutsideTheMainProcessDoesNothing() {
        // Gives the current pid a ":remote" process name, so startWork sees itself outside the
        // main process and must start nothing and store no worker.
        val remote = ActivityManager.RunningAppProcessInfo("com.syrirex:remote", Process.myPid(), null)
        shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(listOf(remote))

        KeepLive.startWork(Caller(), KeepLive.RunMode.ENERGY, notification, worker)

        assertEquals(emptyList<String>(), events)
        assertNull(nextService())
        assertNull(KeepLive.keepLiveService)
    }
}
