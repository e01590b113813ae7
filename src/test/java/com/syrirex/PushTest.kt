/*
 * Checks the app's push and notification behaviour against Robolectric's shadows: Umeng agent
 * setup and alias on reaching Home, the vendor-push activity, and the notifications
 * NotificationUtils posts. Each test gets a new app from AppTest, so shared preferences, accounts
 * and posted notifications start empty. The first test follows WelcomeActivity's returning-user
 * route, which needs the "fresh_install" flag cleared and a stored account. The notification tests
 * read what was posted through the `notifications` shadow and then act on the PendingIntents
 * themselves, since Robolectric only records the activities they would start.
 */
package com.syrirex

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.syrirex.common.NotificationUtils
import com.syrirex.ui.mobile.activities.HomeActivity
import com.syrirex.ui.mobile.activities.WelcomeActivity
import com.syrirex.ui.mobile.fragments.intro.IntroFragment
import com.syrirex.umeng.MipushActivity
import com.umeng.message.PushAgent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.time.Duration

/** P19: Umeng registration and alias, the vendor-push click, and the app's notifications. */
class PushTest : AppTest() {
    /**
     * A getter, so each read takes the shadow of the current NotificationManager and sees every
     * notification posted so far.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Test
    fun appStartRegistersWithUmengAndHomeSetsTheUserAsAlias() {
        val agent = PushAgent.getInstance(app)
        // Both keys and the register callback are set on the agent during the app's start, before
        // any screen opens.
        assertTrue(agent.messageAppkey.isNotEmpty() && agent.messageSecret.isNotEmpty())
        assertNotNull(agent.registerCallback)

        // Committed synchronously, so WelcomeActivity reads false and takes the returning-user
        // path instead of the intro.
        app.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putBoolean("fresh_install", false).commit()
        val user = server.addUser("13800001301", "password1")
        logInLocally(user)
        launch(WelcomeActivity::class.java, launcher())
        // The splash waits about a second on the main clock before it checks the token; waitUntil
        // then covers the check against the server.
        pass(Duration.ofSeconds(1))
        waitUntil { nextScreen() != null }
        // Robolectric only records the Home intent that Welcome requested, so the test builds Home
        // from it.
        launch(HomeActivity::class.java, shadowOf(app).nextStartedActivity)

        // Umeng's servers can't be reached here: the SDK answers the alias the app hands it with a failure.
        waitUntil { ShadowLog.getLogs().any { it.msg.startsWith("umeng alias ${user.id}:") } }
    }

    @Test
    fun vendorPushClickOpensMipushActivity() {
        val click = Intent().setClassName(app, MipushActivity::class.java.name).putExtra("meizu_payload", "{}")
        // The activity must be exported, because a vendor push service in another process starts
        // it with this explicit intent.
        assertTrue(app.packageManager.resolveActivity(click, 0)!!.activityInfo.exported)

        val screen = launch(MipushActivity::class.java, click)

        // A shown decor view means the activity reached resume with this payload and did not
        // finish before showing.
        assertTrue(screen.window.decorView.isShown)
    }

    @Test
    fun notificationTapOpensTheLauncherScreen() {
        NotificationUtils(app).sendNotification("视力提醒", "该做视力检查了")

        // sendNotification posts under id 1, while download progress uses id 0, so the two kinds
        // never replace each other.
        val posted = notifications.getNotification(1)
        assertEquals(NotificationUtils.CHANNEL_ID, posted.channelId)
        assertNotNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel(NotificationUtils.CHANNEL_ID))
        // Sending the content intent makes Robolectric record the activity it targets, which
        // nextScreen then reads.
        posted.contentIntent.send()

        assertEquals(WelcomeActivity::class.java.name, nextScreen())
        val welcome = launch(WelcomeActivity::class.java, shadowOf(app).nextStartedActivity)
        // This test never clears "fresh_install", so Welcome opens on the intro fragment, as on a
        // first launch.
        assertTrue(welcome.supportFragmentManager.findFragmentById(R.id.navHost) is IntroFragment)
    }

    @Test
    fun downloadProgressShowsABarInOneNotificationUntilDone() {
        // Any PendingIntent will do here, since the test only checks that the finished
        // notification carries this same object.
        val install = PendingIntent.getActivity(app, 0, Intent(Intent.ACTION_VIEW), PendingIntent.FLAG_IMMUTABLE)
        val utils = NotificationUtils(app)

        utils.sendNotificationProgress("正在下载新版本", "50%", 50, install)
        val during = notifications.getNotification(0).extras
        // Below 100 % the notification shows a determinate bar: max 100 and the given progress,
        // here 50.
        assertEquals(100, during.getInt(Notification.EXTRA_PROGRESS_MAX))
        assertEquals(50, during.getInt(Notification.EXTRA_PROGRESS))

        utils.sendNotificationProgress("正在下载新版本", "100%", 100, install)
        val done = notifications.getNotification(0)
        // At 100 the bar is removed, so EXTRA_PROGRESS_MAX reads 0 (getInt also gives 0 when the
        // key is absent), and the text is replaced.
        assertEquals(0, done.extras.getInt(Notification.EXTRA_PROGRESS_MAX))
        assertEquals("下载完成", done.extras.getCharSequence(Notification.EXTRA_TEXT))
        assertEquals(install, done.contentIntent)
        // One notification after two calls shows that the second call updated id 0 rather than
        // posting another.
        assertEquals(1, notifications.size())
    }
}
