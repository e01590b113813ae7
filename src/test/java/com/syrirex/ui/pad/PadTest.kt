/*
 * Tests binding a tablet by QR code, linking the Bluetooth remote, the pad home's choices and demo
 * mode. A test launches its first screen, then follows each screen the app requests through
 * opened, which launches that activity with the app's own intent. Scans reach the QR view through
 * decodeText once the main looper has run, and answers are read from the latest dialog by its
 * message view. The remote is found through a broadcast and driven by bytes fed into Robolectric's
 * socket stream. Where the app times taps by the wall clock, the tests sleep for real instead of
 * moving Robolectric's clock.
 */
package com.syrirex.ui.pad

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import cn.bingoogolapple.qrcode.zxing.ZXingView
import com.syrirex.R
import com.syrirex.stubserver.StubServer
import com.syrirex.ui.mobile.activities.WelcomeActivity
import com.syrirex.ui.pad.activitys.BindScanActivity
import com.syrirex.ui.pad.activitys.PadBindingActivity
import com.syrirex.ui.pad.activitys.PadCheckActivity
import com.syrirex.ui.pad.activitys.PadHomeActivity
import com.syrirex.ui.pad.activitys.SelectSceneActivity
import com.syrirex.ui.pad.activitys.VTGamePadActivity
import com.syrirex.ui.pad.fragments.bind.BlueToothBindFragment
import com.syrirex.ui.pad.fragments.bind.ScanBindFragment
import com.syrirex.ui.pad.fragments.hospital.HospitalFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowDialog
import java.io.OutputStream
import java.time.Duration
import java.util.UUID

/** T2, T3 and T8 on a tablet: binding by QR and the Bluetooth remote, pad home, demo mode; and the rules they rest on. */
@Config(qualifiers = "xlarge-land")
class PadTest : TabletTest() {
    /**
     * Feeds bytes to the app as the remote's keys; closing it drops the link, so it is closed
     * after each test.
     */
    private var remoteKeys: OutputStream? = null

    @Before
    fun cameraAllowed() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA) // the user lets the scanner use the camera
    }

    @After
    fun remoteKeysClosed() {
        remoteKeys?.close()
    }

    /** Opens the screen the app asked Android for. */
    private fun <T : Activity> opened(screen: Class<T>): T = launch(screen, requested(screen))

    /**
     * The fragment shown in the screen's navHost, which tells which step of binding or which scene
     * is on screen.
     */
    private fun FragmentActivity.shown() = supportFragmentManager.findFragmentById(R.id.navHost)

    /**
     * A binding QR: id 7 becomes the device's doctorOrPatientId, and the organisation id is the
     * one the stub server gives this invitation code.
     */
    private fun qr(invitationCode: String) = """{"id":"7","organization_id":"${server.organizationId(invitationCode)}"}"""

    private fun scan(screen: Activity, qr: String) {
        // Runs queued main-thread work first, such as showing the scanner after the tap, so the
        // scanner is ready when the text is handed over.
        shadowOf(Looper.getMainLooper()).idle()
        screen.findViewById<ZXingView>(R.id.vQRCodeReader).decodeText(qr)
    }

    /** The dialog the app shows with this message. */
    private fun dialog(message: String): Dialog {
        // Waits for a dialog that is showing with exactly this message, not just for the latest
        // dialog.
        waitUntil { ShadowDialog.getLatestDialog()?.run { isShowing && findViewById<TextView>(R.id.vMessage)?.text?.toString() == message } == true }
        return ShadowDialog.getLatestDialog()
    }

    /** The tablet as binding leaves it. */
    private fun bound(invitationCode: String = "ORG001"): StubServer.Device {
        // Binds on the server and writes the same prefs the app keeps after binding, so the app
        // starts as bound.
        val device = server.bindDevice(tablet, invitationCode)
        prefs.edit().putBoolean("deice binding key", true).putString("deice binding code key", device.name)
            .putString("api_key", device.apiKey).putString("device_id", device.id.toString()).commit()
        return device
    }

    private fun doubleTap(view: View) {
        // Two clicks with no time between them fall inside the half-second double-tap window.
        view.performClick()
        view.performClick()
    }

    /**
     * The content of the latest popup the app showed, such as the distance or scene choices or the
     * remote list.
     */
    private fun popup() = shadowOf(app).latestPopupWindow.contentView

    @Test
    fun newTabletChoosesTheAgencySceneAndIsBoundByAScannedQr() {
        // A fresh start from the launcher leads to the scene choice, since nothing is bound yet.
        launch(WelcomeActivity::class.java, launcher())
        opened(SelectSceneActivity::class.java).click(R.id.agencyCard)
        val binding = opened(PadBindingActivity::class.java)
        Thread.sleep(2100) // the app drops a tap within 2 s of the last one (wall clock)
        binding.click(R.id.scanBtn)
        scan(binding, qr("ORG001"))

        dialog("绑定成功,返回主界面").findViewById<View>(R.id.vOk).performClick()
        // After the OK, binding moves on to linking the remote.
        waitUntil { binding.shown() is BlueToothBindFragment }
        val device = server.device(tablet)
        assertEquals("ORG001", device.organizationCode)
        assertEquals(7, device.doctorOrPatientId)
        assertEquals("编号：${device.name}", binding.text(R.id.deviceCode))
        assertTrue(prefs.getBoolean("deice binding key", false))
        assertEquals(device.apiKey, prefs.getString("api_key", null))
        assertEquals(device.id.toString(), prefs.getString("device_id", null))
        // Choosing the agency scene stores 2 here.
        assertEquals(2, prefs.getInt("family or  mechanism", 0))
    }

    @Test
    fun tabletBoundToAnotherOrganisationIsAskedThenBoundByForce() {
        server.addOrganization("ORG010", "第十中学")
        // Bound only on the server; prefs stay empty, so the app learns of the other organisation
        // from the scan.
        server.bindDevice(tablet, "ORG010")
        val binding = launch(PadBindingActivity::class.java)
        binding.click(R.id.scanBtn)
        scan(binding, qr("ORG001"))

        // Confirming makes the app bind again, by force, to the scanned organisation.
        dialog("该设备已绑定第十中学，是否改绑？").findViewById<View>(R.id.vOk).performClick()
        dialog("绑定成功,返回主界面")
        assertEquals("ORG001", server.device(tablet).organizationCode)
        assertEquals(server.device(tablet).apiKey, prefs.getString("api_key", null))
    }

    @Test
    fun codeThatIsNoBindingQrIsRefused() {
        // Null if the tablet was never bound, and the assertion below still holds then.
        val keyBefore = server.device(tablet)?.apiKey
        val binding = launch(PadBindingActivity::class.java)
        binding.click(R.id.scanBtn)
        scan(binding, "https://example.com/not-a-binding-code")

        // Cancel returns to scanning, and neither the server's key nor the binding flag in prefs
        // changes.
        dialog("无效二维码，请重试").findViewById<View>(R.id.vCancel).performClick()
        waitUntil { binding.shown() is ScanBindFragment }
        assertEquals(keyBefore, server.device(tablet)?.apiKey)
        assertFalse(prefs.getBoolean("deice binding key", false))
    }

    @Test
    fun remoteIsFoundAndConnectedItsKeysStartTheTestAndHomeShowsItUntilTheLinkDrops() {
        bound()
        val binding = launch(PadBindingActivity::class.java)
        binding.click(R.id.connectRemote)
        val remote = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55").also { shadowOf(it).setName("AEYE-R1") }
        // Sent as discovery would, so the app's search list shows the remote.
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, remote))
        // Lets the popup's list take in and lay out the found device.
        pass(Duration.ofMillis(100))
        val found = popup().findViewById<RecyclerView>(R.id.searchList)
        assertEquals("AEYE-R1", found.getChildAt(0).findViewById<TextView>(R.id.blueToothName).text.toString())
        found.getChildAt(0).performClick()

        // Choosing the remote leads to home, which shows the linked remote's name.
        val home = opened(PadHomeActivity::class.java)
        assertEquals("已连接遥控器：AEYE-R1", home.text(R.id.blueToothName))
        // The double tap on the logo opens the demo check, the screen the remote's keys act on.
        doubleTap(home.findViewById(R.id.visionTest))
        opened(PadCheckActivity::class.java)
        // Robolectric gives every RFCOMM connection the same socket: the remote's end of the link.
        val link: BluetoothSocket = remote.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))
        // Bytes written here arrive on the app's side of the link as key presses.
        remoteKeys = shadowOf(link).inputStreamFeeder
        // The check screen takes the remote's "UP" as the key that starts the test.
        remoteKeys!!.write("UP".toByteArray())
        waitUntil { nextScreen() == VTGamePadActivity::class.java.name }

        remoteKeys!!.close()
        // Closing the stream ends the link; home goes back to asking for a remote, and the stored
        // remote name is cleared.
        waitUntil { home.text(R.id.blueToothName) == "请链接遥控器" }
        assertEquals("", prefs.getString("bluetooth device name", ""))
    }

    @Test
    fun scannerStaysClosedWhenTheCameraIsRefused() {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        val binding = launch(PadBindingActivity::class.java)
        binding.click(R.id.scanBtn)
        val asked = shadowOf(binding).lastRequestedPermission
        // The app's own permission handler gets the refusal, as Android would deliver it.
        binding.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        shadowOf(Looper.getMainLooper()).idle()
        // The scanner fragment stays, with no camera opened.
        assertTrue(binding.shown() is ScanBindFragment)
    }

    @Test
    fun bindingFailureWithoutAMessageStillShowsItsDialog() {
        bound("ORG001")
        val home = launch(PadHomeActivity::class.java)
        home.click(R.id.scanCode)
        // The text "null" makes binding fail with an exception that has no message.
        scan(opened(BindScanActivity::class.java), "null")
        // The dialog then shows the exception's text instead of a message.
        dialog("java.lang.NullPointerException")
    }

    @Test
    fun boundTabletStartsAtTheRemoteThenHomeKeepsDistanceAndScene() {
        val device = bound()
        // The agency scene is already chosen, so the welcome screen goes straight to the remote.
        prefs.edit().putInt("family or  mechanism", 2).commit()
        launch(WelcomeActivity::class.java, launcher())
        opened(PadBindingActivity::class.java).click(R.id.skipBind)
        val home = opened(PadHomeActivity::class.java)
        // Reading home's choices sooner would find them not yet set.
        pass(Duration.ofMillis(100)) // home sets up its choices when first drawn
        assertEquals("编号：${device.name}", home.text(R.id.scanCode))
        assertEquals("请链接遥控器", home.text(R.id.blueToothName))

        home.click(R.id.distance)
        popup().findViewById<View>(R.id._2_5m).performClick()
        home.click(R.id.scenesToBeUsed)
        popup().findViewById<View>(R.id.mHospitalText).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals("筛查距离：2.5m", home.text(R.id.distance))
        assertEquals("选择场景：医院使用", home.text(R.id.scenesToBeUsed))
        assertTrue(home.shown() is HospitalFragment)
        // The 2.5 m choice is stored as 1, and the hospital scene as 1 under the scenes key.
        assertEquals(1, prefs.getInt("screening distance", 0))
        assertEquals(1, prefs.getInt("scenes  key", 0))
    }

    @Test
    fun homeRebindsTheTabletToTheOrganisationOfANewCode() {
        bound("ORG001")
        server.addOrganization("ORG011", "第十一中学")
        val home = launch(PadHomeActivity::class.java)
        home.click(R.id.scanCode)
        val rebind = opened(BindScanActivity::class.java)
        scan(rebind, qr("ORG011"))

        // The dialog names the organisation the tablet is bound to now, taken from the server.
        dialog("该设备已绑定示范学校，是否改绑？").findViewById<View>(R.id.vOk).performClick()
        dialog("绑定成功,返回主界面").findViewById<View>(R.id.vOk).performClick()
        // The rebind screen finishes once binding has succeeded.
        assertTrue(rebind.isFinishing)
        assertEquals("ORG011", server.device(tablet).organizationCode)
        assertEquals(server.device(tablet).name, prefs.getString("deice binding code key", null))
    }

    @Test
    fun demoModeFromHomeOpensTheCheckWhichHandsTheChosenDistanceToTheTest() {
        bound()
        val home = launch(PadHomeActivity::class.java)
        // Lets home set up its choices before the distance is changed.
        pass(Duration.ofMillis(100))
        home.click(R.id.distance)
        popup().findViewById<View>(R.id._2_5m).performClick()
        doubleTap(home.findViewById(R.id.visionTest))

        val check = opened(PadCheckActivity::class.java)
        assertEquals("小易", check.text(R.id.textView6))
        // Event times of 0 are enough, since the button acts on any touch down.
        check.findViewById<View>(R.id.screeningCheckBtn).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        val test = shadowOf(app).nextStartedActivity
        assertEquals(VTGamePadActivity::class.java.name, test.component!!.className)
        // The 2.5 m choice reaches the test as mt_mode 1, the value also stored under the
        // screening distance, and the demo child's age comes along with it.
        assertEquals(1, test.getIntExtra("mt_mode", -1))
        assertEquals(6, test.getIntExtra("age", -1))
    }

    @Test
    fun demoModeFromTheSceneChoiceOnAFreshStart() {
        launch(WelcomeActivity::class.java, launcher())
        val scenes = opened(SelectSceneActivity::class.java)
        // On a fresh start, the scene screen's logo also opens demo mode.
        doubleTap(scenes.findViewById(R.id.visionTest))

        assertEquals(PadCheckActivity::class.java.name, nextScreen())
    }

    @Test
    fun demoModeNeedsTheSecondTapWithinHalfASecond() {
        val scenes = launch(SelectSceneActivity::class.java)
        val logo = scenes.findViewById<View>(R.id.visionTest)
        logo.performClick()
        Thread.sleep(600) // the window is timed by the wall clock
        // More than half a second after the first, this click counts only as the first of a new
        // pair.
        logo.performClick()
        assertEquals(null, nextScreen())

        // Within the window of the click before it, this click completes the pair and opens the
        // check.
        logo.performClick()
        assertEquals(PadCheckActivity::class.java.name, nextScreen())
    }
}
