/*
 * Posts app notifications through the system NotificationManager on behalf of the wrapped Context.
 * On Android 8.0 and later the constructor first registers the "default" channel, and both
 * builders attach to it. Older versions get a builder with no channel and default priority
 * instead. Plain messages open WelcomeActivity on tap and use id 1 or an id the caller picks.
 * Progress messages use id 0 and fire a PendingIntent the caller supplies. Because notify()
 * replaces any notification with the same id, repeated calls update one entry per id rather than
 * stacking up.
 */
package com.syrirex.common

import android.annotation.TargetApi
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Build
import androidx.core.app.NotificationCompat
import com.syrirex.R
import com.syrirex.ui.mobile.activities.WelcomeActivity

class NotificationUtils(base: Context) : ContextWrapper(base) {
    init {
        // On 8.0+ the channel must exist before any notify(), so it is created here rather than at
        // send time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // 创建渠道
            createNotificationChannel()
        }
    }

    // 获取通知管理器
    private fun getManager(): NotificationManager {
        // Looked up on every call and resolved through the wrapped base context.
        return getSystemService(NOTIFICATION_SERVICE) as NotificationManager
    }

    /**
     * 创建渠道，对应Android8.0以上的版本进行了适配
     */
    @TargetApi(Build.VERSION_CODES.O)
    private fun createNotificationChannel() {
        val importance: Int = NotificationManager.IMPORTANCE_DEFAULT
        // 构建通知渠道
        val channel = NotificationChannel(CHANNEL_ID, CHANNEL_NAME, importance)
        channel.canBypassDnd()
        channel.enableLights(true) //开启指示灯
        // VISIBILITY_SECRET hides these notifications on a secure lock screen.
        channel.lockscreenVisibility = Notification.VISIBILITY_SECRET
        channel.lightColor = Color.RED //指示灯颜色
        channel.canShowBadge()
        channel.enableVibration(true)
        channel.audioAttributes
        channel.group
        channel.setBypassDnd(true) //设置可以绕过 请勿打扰模式

        //振动模式
        channel.vibrationPattern = longArrayOf(100, 100, 200)
        // 是否会有灯光
        channel.shouldShowLights()
        // Registers the channel; its light, vibration and lock-screen settings apply to every
        // notification built with CHANNEL_ID.
        getManager().createNotificationChannel(channel)
    }

    fun sendNotification(title: String, content: String) {
        val builder = getNotification(title, content)
        // Uses the fixed id 1, so each call replaces the previous plain notification sent here or
        // with notifyId 1.
        getManager().notify(1, builder.build())
    }

    /**
     * 传递数据内容
     *
     * @param title   标题
     * @param content 内容
     * @return
     */
    private fun getNotification(title: String, content: String): NotificationCompat.Builder {
        val builder: NotificationCompat.Builder
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On 8.0+ the channel decides importance, so no priority is set on this branch.
            builder = NotificationCompat.Builder(applicationContext, CHANNEL_ID)
        } else {
            builder = NotificationCompat.Builder(applicationContext)
            // Priority only matters below 8.0, where there is no channel.
            builder.priority = Notification.PRIORITY_DEFAULT
        }
        //安卓四大组件  点击  通知  意图/intent
        //隐式意图  ： action/category/data 匹配使用
        //显示意图  : 上下文 ComponentName 组件名称(包名/类名)
        /**
         * 意图
         * 上下文
         * 跳转意图的请求码
         * 跳转意图的标志位
         */
        val intent = Intent(baseContext, WelcomeActivity::class.java)
        // Uses request code 0 and no flags for every plain notification, so all of them share one
        // PendingIntent to WelcomeActivity.
        val pendingIntent = PendingIntent.getActivity(baseContext, 0, intent, 0)
        builder.setContentIntent(pendingIntent)
        //设置通知标题
        builder.setContentTitle(title)
        //设置通知的内容
        builder.setContentText(content)
        //设置通知小ICON
        builder.setSmallIcon(R.drawable.ic_icon_px_fortyeight)
        //通知自动取消
        builder.setAutoCancel(true)
        // Returned unbuilt so that each caller can choose the notify id.
        return builder
    }

    /**
     * @param notifyId 指定某条通知的  id
     * @param title    标题
     * @param content  内容
     */
    fun sendNotification(notifyId: Int, title: String, content: String) {
        val builder = getNotification(title, content)
        // Same content as the two-argument form; an id other than 0 or 1 keeps this notification
        // apart from the fixed-id ones.
        getManager().notify(notifyId, builder.build())
    }

    fun sendNotificationProgress(title: String, content: String, progress: Int, intent: PendingIntent) {
        val builder = getNotificationProgress(title, content, progress, intent)
        // Id 0 gives progress updates their own slot, so each call redraws the same notification,
        // separate from id 1.
        getManager().notify(0, builder.build())
    }

    /**
     * @param title       标题
     * @param content     内容
     * @param progress    进度条
     * @param pendingIntent 延时意图
     * @return NotificationCompat.Builder
     */
    private fun getNotificationProgress(
        title: String,
        content: String,
        progress: Int,
        pendingIntent: PendingIntent,
    ): NotificationCompat.Builder {
        val builder: NotificationCompat.Builder
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = NotificationCompat.Builder(applicationContext, CHANNEL_ID)
        } else {
            builder = NotificationCompat.Builder(applicationContext)
            builder.priority = Notification.PRIORITY_DEFAULT
        }
        builder.setContentTitle(title)
        builder.setContentText(content)
        builder.setSmallIcon(R.drawable.ic_icon_px_fortyeight)
        builder.setAutoCancel(true)
        // Decodes the launcher bitmap again on every progress update.
        builder.setLargeIcon(
            BitmapFactory.decodeResource(
                resources,
                R.mipmap.ic_launcher
            )
        )
        // Worked cases: 0, 100, and any value below 1 or above 99 hide the bar, while 42 shows a
        // determinate bar at 42 of 100.
        if (progress !in 1..99) {
            //下载完成 或 下载前： 关闭进度条
            //下载完成 或 下载前 表示程序不需要进度条 ：主动关闭
            builder.setProgress(0, 0, false)
            // Overrides the content passed in, including for progress 0 before a download starts.
            builder.setContentText("下载完成")
        } else {
            //下载中 ： 后台运行(开头需要知道 下载总长/然后根据现有现在值)
            builder.setProgress(100, progress, false)
        }
        // 这个属性设置为true，表示点击该通知时，取消该通知
        builder.setAutoCancel(true)
        //设置通知时间
        builder.setWhen(System.currentTimeMillis())
        // Unlike plain notifications, tapping fires the caller's PendingIntent rather than opening
        // WelcomeActivity.
        builder.setContentIntent(pendingIntent)
        return builder
    }

    companion object {
        /**
         * Shared by channel creation and both builders; a different value would register a new
         * channel rather than edit the existing one.
         */
        const val CHANNEL_ID = "default"
        /**
         * The channel name users see in system settings.
         */
        private const val CHANNEL_NAME = "Default Channel"
    }
}
