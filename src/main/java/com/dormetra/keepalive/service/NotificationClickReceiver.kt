package com.dormetra.keepalive.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.dormetra.keepalive.KeepLive

/** Hands a tap on the keep-alive notification to the configured click listener. */
class NotificationClickReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        KeepLive.foregroundNotification?.getForegroundNotificationClickListener()?.foregroundNotificationClick(context, intent)
    }
}
