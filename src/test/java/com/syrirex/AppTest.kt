package com.syrirex

import android.accounts.AccountManager
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.syrirex.authenticator.Authenticator
import com.syrirex.repo.UserRepo
import com.syrirex.stubserver.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Runs the app as it starts (App, Koin, the network) against the stand-in server on this machine.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    companion object {
        lateinit var server: StubServer

        @BeforeClass
        @JvmStatic
        fun startServer() {
            server = StubServer.start(0)
            listOf("app.server", "app.wechat", "app.upload", "app.avatar", "app.media").forEach { System.setProperty(it, server.url()) }
        }

        @AfterClass
        @JvmStatic
        fun stopServer() = server.stop()
    }

    val app: App = ApplicationProvider.getApplicationContext()
    val authenticator: Authenticator get() = GlobalContext.get().koin.get()

    @Before
    fun registerAuthenticator() {
        // Android finds the app's authenticator through its manifest; Robolectric is told of it.
        shadowOf(AccountManager.get(app)).addAuthenticator("com.syrirex")
    }

    @After
    fun stopApp() {
        stopKoin()
        // The crash handlers the app chained in its onCreate end with its process, as the next test's app starts anew.
        Thread.setDefaultUncaughtExceptionHandler(null)
    }

    /** Runs the main thread until [done] holds, while the app's background work goes on. */
    fun waitUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** Lets [time] pass on the main thread's clock. */
    fun pass(time: Duration) = shadowOf(Looper.getMainLooper()).idleFor(time)

    fun <T : Activity> launch(activity: Class<T>, intent: Intent = Intent(app, activity)): T =
        Robolectric.buildActivity(activity, intent).setup().get()

    /** The intent Android starts the app with from its launcher. */
    fun launcher() = app.packageManager.getLaunchIntentForPackage(app.packageName)!!

    /** The screen the app asked Android to open next, if any. */
    fun nextScreen(): String? = shadowOf(app).peekNextStartedActivity()?.component?.className

    /** The intent of the screen the app asks Android to open next, which is to be [screen]. */
    fun requested(screen: Class<out Activity>): Intent {
        waitUntil { nextScreen() != null }
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(screen.name, intent.component!!.className)
        return intent
    }

    fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    fun Activity.click(id: Int) = findViewById<View>(id).performClick()

    /** The view and every view inside it. */
    fun View.all(): List<View> = if (this is ViewGroup) listOf(this) + (0 until childCount).flatMap { getChildAt(it).all() } else listOf(this)

    /** Whether the app asked Android's account manager for its login screen. */
    fun loginRequested() = shadowOf(AccountManager.get(app)).peekNextAddAccountOptions() != null

    fun logInLocally(user: StubServer.User) = runBlocking {
        authenticator.loginAccount(user.id, user.phone, user.token(), user.phone)
    }

    /** Logs in as the app does with a login reply's token: the account, its bindings and children from the server. */
    fun logIn(user: StubServer.User) = runBlocking { GlobalContext.get().koin.get<UserRepo>().loginUserByToken(user.id, user.token()) }
}
