package com.dormetra.keepalive.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Binder
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.dormetra.keepalive.KeepLive

/**
 * The main process's keep-alive service: it runs in the foreground with the configured notification,
 * reports that it works, and restarts [RemoteService] whenever that one goes away.
 */
class LocalService : Service() {
    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {}

        override fun onServiceDisconnected(name: ComponentName?) {
            startService(Intent(this@LocalService, RemoteService::class.java))
            bindService(Intent(this@LocalService, RemoteService::class.java), this, Context.BIND_IMPORTANT)
        }
    }

    override fun onBind(intent: Intent?): IBinder = Binder()

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForeground(NOTIFICATION_ID, keepLiveNotification(this))
        bindService(Intent(this, RemoteService::class.java), connection, Context.BIND_IMPORTANT)
        KeepLive.keepLiveService?.onWorking()
        return START_STICKY
    }

    override fun onDestroy() {
        unbindService(connection)
        KeepLive.keepLiveService?.onStop()
        super.onDestroy()
    }

    companion object {
        const val NOTIFICATION_ID = 13691
        private const val CHANNEL = "keep live"

        /** The foreground notification from KeepLive's config; a tap reaches its click listener. */
        fun keepLiveNotification(context: Context): Notification {
            val config = KeepLive.foregroundNotification
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.getSystemService(NotificationManager::class.java)
                    .createNotificationChannel(NotificationChannel(CHANNEL, CHANNEL, NotificationManager.IMPORTANCE_LOW))
            }
            val click = Intent(context, NotificationClickReceiver::class.java)
            return NotificationCompat.Builder(context, CHANNEL)
                .setContentTitle(config?.getTitle())
                .setContentText(config?.getDescription())
                .setSmallIcon(config?.getIconRes() ?: 0)
                .setContentIntent(PendingIntent.getBroadcast(context, 0, click, 0))
                .build()
        }
    }
}
