/*
 * Drives the tablet app end to end under Robolectric, against the stub server and a local MQTT
 * broker. Each test starts from a tablet already bound to an organisation, set up in boundTablet.
 * It follows each screen the app asks Android for through opened, plays the vision test with fixed
 * answers, and hands results back through returnTo. It then checks what reached the stub server,
 * counting only encounters and device events made after the baselines taken in boundTablet. School
 * tests publish messages to the app's MQTT service as the screening server would, hospital tests
 * feed barcodes to the scanner, and failed uploads come from server.setEncountersDown.
 */
package com.syrirex.ui.pad

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.google.android.material.snackbar.Snackbar
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.syrirex.R
import com.syrirex.mqtt.AeyeMqttService
import com.syrirex.stubserver.StubServer
import com.syrirex.ui.pad.activitys.HospitalScanActivity
import com.syrirex.ui.pad.activitys.PadCheckActivity
import com.syrirex.ui.pad.activitys.PadHomeActivity
import com.syrirex.ui.pad.activitys.VTGamePadActivity
import io.moquette.broker.Server
import io.moquette.interception.AbstractInterceptHandler
import io.moquette.interception.messages.InterceptSubscribeMessage
import me.dm7.barcodescanner.zxing.ZXingScannerView
import org.eclipse.paho.android.service.MqttAndroidClient
import org.eclipse.paho.android.service.MqttService
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.net.ServerSocket

/** T4 school screening by MQTT and T5 hospital testing by barcode on a tablet, with the vision test between; and their rules. */
@Config(qualifiers = "xlarge-land")
class PadScreeningTest : TabletTest() {
    /**
     * The tablet's binding on the stub server; its name, api key and id go into prefs so the app
     * starts as a bound tablet, and uploads are checked against it.
     */
    private lateinit var device: StubServer.Device
    /**
     * Null until mqttConnected starts a broker, so brokerStops stops one only in the tests that
     * used MQTT.
     */
    private var broker: Server? = null
    /**
     * Client ids that subscribed, added on the broker's threads and read by the test thread, so
     * both sides lock it; a message published before the tablet subscribes is not delivered to it.
     */
    private val subscribed = mutableListOf<String>()
    /**
     * Baselines: events() and uploaded() drop this many, so only what this test caused is
     * asserted.
     */
    private var eventsBefore = 0
    private var encountersBefore = 0

    @Before
    fun boundTablet() {
        // The hospital tests open the barcode scanner, which needs the camera.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        device = server.bindDevice(tablet, "ORG001")
        // Keys written exactly as the app reads them, so the app skips binding and uses this
        // device's api key.
        prefs.edit().putBoolean("deice binding key", true).putString("deice binding code key", device.name)
            .putString("api_key", device.apiKey).putString("device_id", device.id.toString()).commit()
        // Taken after binding, so any events or encounters that binding left on the server are
        // excluded.
        eventsBefore = server.deviceEvents().size
        encountersBefore = server.encounters().size
    }

    @After
    fun brokerStops() {
        broker?.stopServer()
        // Runs whether or not the test turned uploads off, so the server's down state never
        // reaches the next test.
        server.setEncountersDown(false)
    }

    // ---- the screening server's broker and the tablet's MQTT service ----

    /** Starts a broker on this machine, which the app finds through app.mqtt, and the MQTT service the app started. */
    private fun mqttConnected(): AeyeMqttService {
        // Port 0 asks the OS for a free port; the socket closes at once so the broker can bind
        // that port.
        val port = ServerSocket(0).use { it.localPort }
        // An in-memory, anonymous broker on the loopback address, needing no credentials from the
        // app.
        broker = Server().also { it.withConfig().host("127.0.0.1").port(port).disablePersistence().allowAnonymous().disableTelemetry().startServer() }
        broker!!.addInterceptHandler(object : AbstractInterceptHandler() {
            override fun getID() = "test"
            override fun onSessionLoopError(error: Throwable) = Unit
            // Records who subscribed; mqttConnected waits on this list before anything is
            // published.
            override fun onSubscribe(msg: InterceptSubscribeMessage) { synchronized(subscribed) { subscribed.add(msg.clientID) } }
        })
        System.setProperty("app.mqtt", "tcp://127.0.0.1:$port")
        // Android hands a bound client the binder of paho's MqttService.
        val paho = Robolectric.buildService(MqttService::class.java).create().get()
        // Robolectric runs no real binding, so this registers paho's service binder as the answer
        // to any bindService for MqttService.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, MqttService::class.java), paho.onBind(Intent()))
        // Takes the next service start the app requested, so the home screen must already be
        // launched before this is called; the assert fails if that start was not AeyeMqttService.
        val started = shadowOf(app).nextStartedService
        assertEquals(AeyeMqttService::class.java.name, started.component!!.className)
        // Creates the service from the app's own start intent; this begins the connection on the
        // app's thread.
        val service = Robolectric.buildService(AeyeMqttService::class.java, started).create().get()
        // The app connects on a thread of its own, where paho's client binds its service before it listens for the
        // service's answers: this main thread runs the binding once the client listens, or the answer may be missed.
        val client = AeyeMqttService::class.java.getDeclaredField("client\$delegate").apply { isAccessible = true }.get(service) as Lazy<*>
        val listening = MqttAndroidClient::class.java.getDeclaredField("receiverRegistered").apply { isAccessible = true }
        val end = System.currentTimeMillis() + 15_000
        // Spins on the test thread with 5 ms sleeps and without running the main looper, so the
        // binding waits until the client listens; after 15 s check throws with "timed out".
        while (!listening.getBoolean(client.value)) check(System.currentTimeMillis() < end) { "timed out" }.also { Thread.sleep(5) }
        // The tablet's id appearing here means the app's subscription is in place, so publish can
        // follow safely.
        waitUntil { synchronized(subscribed) { tablet in subscribed } }
        return service
    }

    /** The screening server's message: a student to test, or with [cmd] 1 the end of the check. */
    private fun message(token: String = tablet, name: String = "李明", cmd: Int? = null) =
        """{"connection_token":"$token","data":{"name":"$name","age":"8","id":"S1001","api_key":"${device.apiKey}",""" +
            """"device_name":"${device.name}","type":"vision","glass_type":"none","grade_name":"二年级","grade_class_name":"3班",""" +
            """"vision_measure_type":"5.3"${if (cmd == null) "" else ",\"cmd\":$cmd"}}}"""

    /**
     * Each call connects a separate paho client as "screening-server", sends at QoS 1 without
     * retain to the service's own topic, then disconnects and closes it.
     */
    private fun publish(service: AeyeMqttService, message: String) =
        MqttClient(System.getProperty("app.mqtt"), "screening-server", MemoryPersistence()).run {
            connect()
            publish(service.myTopic, message.toByteArray(), 1, false)
            disconnect()
            close()
        }

    // ---- screens ----

    private class Opened<T : Activity>(val controller: ActivityController<T>, val request: Intent) {
        /**
         * Read from the controller each time, so it is the current instance of the activity.
         */
        val screen: T get() = controller.get()
    }

    /** Opens the screen the app asked Android for. */
    private fun <T : Activity> opened(screen: Class<T>): Opened<T> =
        requested(screen).let { Opened(Robolectric.buildActivity(screen, it).setup(), it) }

    /** Hands the result of the finished screen back to the one that opened it, then ends the screen, as Android does. */
    private fun <T : Activity> Opened<T>.returnTo(opener: Activity) {
        // The result is read only once the screen has finished itself, so it reflects what the
        // screen set.
        waitUntil { screen.isFinishing }
        // Passing the original request intent lets the opener match the result to the request it
        // made.
        shadowOf(opener).receiveResult(request, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
        // The screen is ended only after its result is delivered, as on a device.
        controller.pause().stop().destroy()
    }

    /** Right eye 4.8 (passes 4.8, fails 4.9), left eye 4.7 (fails 4.8, passes 4.7); the result screen's button closes it. */
    private fun playTest(opener: Activity) {
        // The check screen asks for VTGamePadActivity when its start button is pressed; this opens
        // it from that request.
        val game = opened(VTGamePadActivity::class.java)
        playRight48Left47(game.screen)
        // The complete button exists only on the result screen.
        waitUntil { game.screen.findViewById<View>(R.id.complete) != null }
        // Left eye in textView33 and right eye in textView34, matching the 4.7 and 4.8 that
        // playRight48Left47 produces.
        assertEquals("4.7", game.screen.text(R.id.textView33))
        assertEquals("4.8", game.screen.text(R.id.textView34))
        game.screen.findViewById<View>(R.id.complete).performClick()
        // Returns the result to the check screen, which the caller then returns to home.
        game.returnTo(opener)
    }

    private fun uploaded(): StubServer.Encounter {
        // Waits for at least one new encounter; single then fails if the app uploaded more than
        // one.
        waitUntil { server.encounters().size > encountersBefore }
        return server.encounters().drop(encountersBefore).single()
    }

    /**
     * Each event becomes text such as "start S1001", which makes lists easy to compare.
     */
    private fun events() = server.deviceEvents().drop(eventsBefore).map { "${it.event} ${it.recordId}" }

    // ---- T4: school screening ----

    @Test
    fun screeningMessageForThisTabletIsTestedAndUploadedWithStartAndEndReported() {
        // Launched first because launching home is what requests the MQTT service start that
        // mqttConnected looks for.
        val home = launch(PadHomeActivity::class.java)
        val service = mqttConnected()
        publish(service, message())

        // A message for this tablet makes the app request the check screen with the student's
        // data.
        val check = opened(PadCheckActivity::class.java)
        assertEquals("李明", check.screen.text(R.id.textView6))
        assertEquals("二年级 3班", check.screen.text(R.id.textView23))
        // The check button reacts to a touch down, not to a click.
        touch(check.screen.findViewById(R.id.screeningCheckBtn), 0f, 0f, MotionEvent.ACTION_DOWN)
        playTest(check.screen)
        check.returnTo(home)

        val result = uploaded()
        assertEquals(listOf("vision", "S1001", "4.7", "4.8"), listOf(result.type, result.recordId, result.left, result.right))
        assertEquals(device, result.device)
        // Command 1 ends the check; the end event should follow it, so the test waits for exactly
        // two events.
        publish(service, message(cmd = 1))
        waitUntil { events().size == 2 }
        assertEquals(listOf("start S1001", "end S1001"), events())
    }

    @Test
    fun messageForAnotherTabletIsIgnoredAndTheEndCommandClosesTheCheck() {
        launch(PadHomeActivity::class.java)
        val service = mqttConnected()
        // This message carries another tablet's token; it is published first, so a check opened
        // for it would come before the second one.
        publish(service, message(token = "another-tablet", name = "王芳"))
        publish(service, message(name = "李明"))

        val check = opened(PadCheckActivity::class.java)
        assertEquals("李明", check.screen.text(R.id.textView6))
        publish(service, message(cmd = 1))
        // The end command finishes the check even though no test was played.
        waitUntil { check.screen.isFinishing }
        waitUntil { "end S1001" in events() }
        assertEquals("start S1001", events().first())
        // Exactly one start shows that the other tablet's message produced none.
        assertEquals(1, events().count { it.startsWith("start") })
    }

    @Test
    fun failedUploadRetriedAfterTheNextStudentsMessageIsStillTheFirstStudents() {
        // Turned off before the test is played, so the first student's upload fails.
        server.setEncountersDown(true)
        val home = launch(PadHomeActivity::class.java)
        val service = mqttConnected()
        publish(service, message())
        val check = opened(PadCheckActivity::class.java)
        touch(check.screen.findViewById(R.id.screeningCheckBtn), 0f, 0f, MotionEvent.ACTION_DOWN)
        playTest(check.screen)
        check.returnTo(home)
        // Kept from the first student's failure and clicked only after the second student has come
        // and gone.
        val retry = snackbarWith(home, "上传失败，请重试")

        // A second student with another id, whose arrival must not replace the result still
        // waiting for retry.
        publish(service, message(name = "王芳").replace("S1001", "S1002"))
        val next = opened(PadCheckActivity::class.java)
        assertEquals("王芳", next.screen.text(R.id.textView6))
        publish(service, message(cmd = 1))
        next.returnTo(home)
        server.setEncountersDown(false)
        // With the server back up, the retry must upload S1001's results, and uploaded shows it is
        // the only upload.
        retry.findViewById<View>(com.google.android.material.R.id.snackbar_action).performClick()
        assertEquals(listOf("S1001", "4.7", "4.8"), uploaded().let { listOf(it.recordId, it.left, it.right) })
    }

    // ---- T5: hospital ----

    private fun hospitalHome(corrected: Boolean = false): PadHomeActivity {
        // Stored scene 1 is the hospital scene, which PadTest also sees when the hospital choice
        // is made on home.
        prefs.edit().putInt("scenes  key", 1).commit()
        val home = launch(PadHomeActivity::class.java)
        if (corrected) home.findViewById<View>(R.id.redressCheckBox).performClick()
        // textView58 makes home request the scanner screen that testPatient then opens.
        home.findViewById<View>(R.id.textView58).performClick()
        return home
    }

    /** The scanner reads a card's barcode. */
    private fun HospitalScanActivity.read(code: String) =
        (supportFragmentManager.findFragmentById(R.id.navHost) as ZXingScannerView.ResultHandler)
            .handleResult(Result(code, null, null, BarcodeFormat.CODE_128))

    private fun testPatient(home: Activity, code: String) {
        val scanner = opened(HospitalScanActivity::class.java)
        // The scanned code goes back to home, which asks the server for the patient and then opens
        // the check.
        scanner.screen.read(code)
        scanner.returnTo(home)
        val check = opened(PadCheckActivity::class.java)
        assertEquals("张伟", check.screen.text(R.id.padName))
        assertEquals("男", check.screen.text(R.id.padSex))
        // The hospital check starts on a touch down on its layout.
        touch(check.screen.findViewById(R.id.constraintLayoutPad), 0f, 0f, MotionEvent.ACTION_DOWN)
        playTest(check.screen)
        check.returnTo(home)
    }

    @Test
    fun scannedPatientIsTestedNakedEyeAndTheResultUploaded() {
        server.addHospitalPatient("R20261217", "张伟", 1)
        val home = hospitalHome()
        testPatient(home, "R20261217")

        val result = uploaded()
        assertEquals(listOf("vision", "R20261217", "4.7", "4.8"), listOf(result.type, result.recordId, result.left, result.right))
        assertEquals(device, result.device)
    }

    @Test
    fun correctedVisionIsUploadedAsCorrectedAndAFailedUploadIsRetried() {
        server.addHospitalPatient("R20261218", "张伟", 1)
        server.setEncountersDown(true)
        val home = hospitalHome(corrected = true)
        testPatient(home, "R20261218")

        val retry = snackbarWith(home, "上传失败，请重试")
        // Nothing reached the server while uploads were down.
        assertEquals(encountersBefore, server.encounters().size)
        server.setEncountersDown(false)
        retry.findViewById<View>(com.google.android.material.R.id.snackbar_action).performClick()
        val result = uploaded()
        // A corrected test uploads as "cva", with the naked-eye fields empty and the values in the
        // corrected ones.
        assertEquals(listOf("cva", null, null, "4.7", "4.8"), listOf(result.type, result.left, result.right, result.leftCorrected, result.rightCorrected))
    }

    @Test
    fun barcodesTheCodeRefusesOrTheServerDoesNotKnowLeadToNoCheck() {
        val home = hospitalHome()
        val scanner = opened(HospitalScanActivity::class.java)
        // The app refuses this code on the scanner screen with a dialog, and the scanner stays
        // open.
        scanner.screen.read("6901234567892")
        waitUntil { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.vMessage)?.text?.toString() == "无效条形码，请重试" }
        assertTrue(!scanner.screen.isFinishing)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.vOk).performClick()

        // This code passes the scanner, but the server does not know it, so home shows a snackbar
        // and requests no check.
        scanner.screen.read("R99999999")
        scanner.returnTo(home)
        snackbarWith(home, "获取信息失败，请重新扫描")
        assertEquals(null, nextScreen())
    }

    // ---- the test's own rule ----

    @Test
    fun theLettersShownAreTheAnswersChecked() {
        // Skips MQTT by passing the check screen the data of a parsed message, under the extra
        // name the app reads.
        val check = launch(PadCheckActivity::class.java, Intent(app, PadCheckActivity::class.java).putExtra("mqtt msg data",
            com.google.gson.Gson().fromJson(message(), com.lorretec.api.api.ReqMqttMessage::class.java).data))
        touch(check.findViewById(R.id.screeningCheckBtn), 0f, 0f, MotionEvent.ACTION_DOWN)
        val game = opened(VTGamePadActivity::class.java).screen
        startEye(game, "捂住左眼")
        // Wrong down to 4.2, the first level a tablet shows in two letters: one wrong, one right passes it.
        answer(game, false, false, false)        // 4.8
        answer(game, false, false, false)        // 4.7
        answer(game, false, false)               // 4.6
        answer(game, false, false)               // 4.5
        answer(game, false, false)               // 4.4
        answer(game, false, false)               // 4.3
        // answer reads the letters on screen, so the test waits for the 4.2 round before answering
        // its two letters.
        waitUntil { game.text(R.id.currentLevel) == "4.2" }
        answer(game, false, true)
        // Passing 4.2 ends the right eye, so the screen asks for any key to start the left eye.
        waitUntil { game.text(R.id.textView31) == "任意按键开始左眼测量" }
    }

    /** The snackbar with this message on the screen. */
    private fun snackbarWith(screen: Activity, message: String): View {
        var bar: View? = null
        waitUntil {
            // Searches the whole window on each poll, since the bar is not part of the activity's
            // layout.
            bar = screen.window.decorView.descendants().firstOrNull {
                it is Snackbar.SnackbarLayout && it.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString() == message
            }
            bar != null
        }
        return bar!!
    }

    /**
     * Depth first, with the view itself first, and a plain view as a list of one.
     */
    private fun View.descendants(): List<View> =
        if (this is android.view.ViewGroup) listOf(this) + (0 until childCount).flatMap { getChildAt(it).descendants() } else listOf(this)
}
