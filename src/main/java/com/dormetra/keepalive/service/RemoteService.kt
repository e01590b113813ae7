package com.dormetra.keepalive.service

import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Binder
import android.os.IBinder

/**
 * The second keep-alive service, in its own process: it restarts [LocalService] whenever that one
 * goes away.
 */
class RemoteService : Service() {
    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {}

        override fun onServiceDisconnected(name: ComponentName?) {
            startService(Intent(this@RemoteService, LocalService::class.java))
            bindService(Intent(this@RemoteService, LocalService::class.java), this, Context.BIND_IMPORTANT)
        }
    }

    override fun onBind(intent: Intent?): IBinder = Binder()

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        bindService(Intent(this, LocalService::class.java), connection, Context.BIND_IMPORTANT)
        return START_STICKY
    }

    override fun onDestroy() {
        unbindService(connection)
        super.onDestroy()
    }
}
