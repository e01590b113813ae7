package com.dormetra.update

import android.content.DialogInterface
import android.content.Intent
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.syrirex.AppTest
import com.syrirex.ui.mobile.activities.HomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

/** C1: Home's version check offers a newer app, downloads it and opens the installer; only an optional update can be turned down. */
class UpdateTest : AppTest() {
    private val apk = ByteArray(100_000) { (it % 251).toByte() }

    private fun prompt(force: Int): AlertDialog {
        server.setLatestVersion("android", "2.4.0", force, server.addFile("/downloads/app-2.4.0.apk", apk), "护眼训练\\n修复问题")
        logInLocally(server.addUser("1360000000$force", "password1"))
        launch(HomeActivity::class.java)
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    /** The installer intent, once the download has finished. */
    private fun installer(): Intent {
        waitUntil { shadowOf(app).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
        return shadowOf(app).nextStartedActivity
    }

    private fun downloaded() = File(app.externalCacheDir ?: app.cacheDir, "update.apk")

    // One test downloads: FileProvider keeps the first app's paths in a static, and each test here has an app of its own.
    @Test
    fun forcedUpdateIsDownloadedAndInstalledWhileThePromptStays() {
        val dialog = prompt(force = 1)
        assertEquals("护眼训练\n修复问题", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertFalse(dialog.getButton(DialogInterface.BUTTON_NEGATIVE).isShown)
        dialog.onBackPressed()
        assertTrue(dialog.isShowing)

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        pass(Duration.ofMillis(100))
        assertTrue(dialog.isShowing)
        assertEquals("application/vnd.android.package-archive", installer().type)
        assertTrue(apk.contentEquals(downloaded().readBytes()))
    }

    @Test
    fun optionalUpdateCanBeTurnedDown() {
        val dialog = prompt(force = 0)
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        pass(Duration.ofSeconds(1))

        assertFalse(dialog.isShowing)
        assertEquals(null, shadowOf(app).peekNextStartedActivity())
        assertFalse(downloaded().exists())
    }
}
