package com.syrirex

import android.accounts.AccountManager
import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.syrirex.ui.mobile.activities.LoginActivity
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/**
 * The README's start: opens the app through its launcher intent, as Android does, against the
 * stand-in server, and prints each screen it reaches with its visible texts. Not part of the tests:
 * run it with `mvn test -Dtest=Launch#phone` or `-Dtest=Launch#tablet`.
 */
class Launch : AppTest() {
    @Test
    fun phone() = start()

    @Test
    @Config(qualifiers = "xlarge-land")
    fun tablet() = start()

    private fun start() {
        var intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
        val seen = mutableListOf<Activity>()
        while (intent != null && seen.size < 10) {
            @Suppress("UNCHECKED_CAST")
            val screen = Class.forName(intent.component!!.className) as Class<Activity>
            val activity = Robolectric.buildActivity(screen, intent).setup().get()
            seen += activity
            repeat(30) {
                pass(Duration.ofMillis(100))
                Thread.sleep(20)
            }
            println("== ${screen.simpleName}: ${texts(activity.window.decorView).joinToString(" | ")}")
            intent = shadowOf(app).nextStartedActivity
            if (intent == null && loginRequested()) {
                // Android's account manager opens the login screen that the app's authenticator names.
                val options = shadowOf(AccountManager.get(app)).nextAddAccountOptions
                intent = Intent(app, LoginActivity::class.java)
                    .putExtra(LoginActivity.IN_IS_REGISTER, options.getBoolean(LoginActivity.IN_IS_REGISTER))
            }
        }
    }

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
        else -> emptyList()
    }
}
