/*
 * Callback for a foreground notification click, given a Context and Intent.
 */
package com.dormetra.keepalive.config

import android.content.Context
import android.content.Intent

/**
 * 前台服务通知点击监听接口
 */
interface ForegroundNotificationClickListener {
    fun foregroundNotificationClick(context: Context, intent: Intent)
}
