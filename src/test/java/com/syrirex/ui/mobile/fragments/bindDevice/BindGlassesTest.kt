/*
 * Robolectric tests that drive the "glasses not bound" screen against the stub server, from
 * opening the barcode scanner to binding or being refused. Before each test, `openScanner` creates
 * a new user and logs them in. It then grants the camera permission, opens the scanner fragment
 * and starts scanning. `scan` skips the camera by handing a decoded result straight to the
 * fragment, then returns the dialog it shows. The tests then check three things: the server's
 * owner of the glasses, the user's bound flag, and what is shown next (the product page, a
 * refusal, or the "api-error" problem panel).
 */
package com.syrirex.ui.mobile.fragments.bindDevice

import android.Manifest
import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.syrirex.AppTest
import com.syrirex.R
import com.syrirex.stubserver.StubServer
import com.syrirex.ui.mobile.activities.NotBindDeviceActivity
import com.syrirex.ui.mobile.fragments.problem.BindGlassProblemFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** P9: the "glasses not bound" page binds glasses by their barcode; the barcode check and the server's refusals. */
class BindGlassesTest : AppTest() {
    /**
     * JUnit makes a new test instance for each test method, so the counter lives in the companion
     * and keeps counting across tests; the first user gets phone 13600000001, the next
     * 13600000002.
     */
    companion object {
        private var users = 0
    }

    private lateinit var user: StubServer.User
    private lateinit var screen: NotBindDeviceActivity
    private lateinit var scanner: BindDeviceFragment

    @Before
    fun openScanner() {
        user = server.addUser("1360000%04d".format(++users), "password1")
        logIn(user)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        screen = launch(NotBindDeviceActivity::class.java)
        screen.findViewById<View>(R.id.goBindService).performClick()
        // Runs the pending work so the fragment added by the click is in place before
        // `findFragmentById` looks it up.
        pass(Duration.ZERO)
        scanner = screen.supportFragmentManager.findFragmentById(R.id.content) as BindDeviceFragment
        scanner.requireView().findViewById<View>(R.id.startScan).performClick()
        // Lets a second go by after starting the scan, before any test feeds it a result.
        pass(Duration.ofSeconds(1))
    }

    /** The camera reads [barcode]; returns the dialog the app shows about it. */
    private fun scan(barcode: String): AlertDialog {
        // Only the text and the format matter here; the raw bytes and result points are left null.
        scanner.handleResult(Result(barcode, null, null, BarcodeFormat.CODE_128))
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    /**
     * `!!` fails the test at once if the dialog has no code view.
     */
    private fun AlertDialog.shownCode() = findViewById<TextView>(R.id.zbarCode)!!.text.toString()

    /**
     * Returns null while no fragment with the "api-error" tag is attached to the scanner.
     */
    private fun problem() = scanner.childFragmentManager.findFragmentByTag("api-error") as BindGlassProblemFragment?

    @Test
    fun scannedGlassesAreBoundAndTheProductPageComesBack() {
        // A null owner leaves the glasses unbound, ready to be taken.
        server.addGlasses("SN:JHJ0000000001", null)

        val confirm = scan("SN:JHJ0000000001")
        assertEquals("SN:JHJ0000000001", confirm.shownCode())
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        // The scanner leaves the content area once binding succeeds; only then are the server and
        // the login state checked.
        waitUntil { screen.supportFragmentManager.findFragmentById(R.id.content) == null }
        assertEquals(user.id, server.glassesOwner("SN:JHJ0000000001"))
        assertTrue(authenticator.getLoginUser().isBindWithGlass)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.scrollView2).visibility)
    }

    @Test
    fun barcodeOfOtherLengthOrPrefixIsRefusedBeforeAsking() {
        // The accepted form is 16 characters: "SN:JHJ" and ten digits. These cases have nine
        // digits (15 characters), eleven digits (17), and a different prefix. Each one is known to
        // the server, so any refusal comes from the app's own check.
        for (barcode in listOf("SN:JHJ000000001", "SN:JHJ00000000012", "SN:ABC0000000001")) {
            server.addGlasses(barcode, null)
            val refused = scan(barcode)
            assertEquals(screen.getString(R.string.toast_wrong_zbar_code), refused.shownCode())
            refused.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            pass(Duration.ofSeconds(1))
            // An owner of 0 means the refused scan never reached a bind.
            assertEquals(0L, server.glassesOwner(barcode))
        }
        assertFalse(authenticator.getLoginUser().isBindWithGlass)
    }

    @Test
    fun unknownOrTakenGlassesShowTheServerReasonAndWhereToGetHelp() {
        // One barcode is owned by another user, and the other (…0009) was never added. Each
        // refusal comes with its own help text.
        server.addGlasses("SN:JHJ0000000002", server.addUser("13699999999", "password2"))
        for ((barcode, help) in listOf(
            "SN:JHJ0000000009" to "详情请致电客服：400-000-0000",
            "SN:JHJ0000000002" to "请搜索 VisionDeskDemo 关注公众号\n联系客服解决问题哦！"
        )) {
            scan(barcode).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            waitUntil { problem() != null }
            val panel = problem()!!.requireView()
            assertEquals(barcode, panel.findViewById<TextView>(R.id.glassCode).text.toString())
            assertEquals(help, panel.findViewById<TextView>(R.id.helpInfo).text.toString())
            // Rescanning must remove the problem panel and leave the scanner in place for the next
            // barcode in the loop.
            panel.findViewById<View>(R.id.rescanBtn).performClick()
            pass(Duration.ZERO)
            assertEquals(null, problem())
        }
        assertFalse(authenticator.getLoginUser().isBindWithGlass)
        assertTrue(scanner.isAdded)
    }
}
