package com.syrirex.ui.pad

import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import anet.channel.util.Utils
import com.syrirex.AppTest
import com.syrirex.common.BluetoothHelper
import com.syrirex.common.DeviceHelper
import com.syrirex.common.lastClickTime
import org.junit.After
import org.junit.Before
import org.robolectric.annotation.Config

/** The app on a tablet, each test in a new process. */
@Config(qualifiers = "xlarge-land")
abstract class TabletTest : AppTest() {
    val prefs: SharedPreferences get() = app.getSharedPreferences("preference", Context.MODE_PRIVATE)
    val tablet: String get() = DeviceHelper.getUUID()

    @Before
    fun newProcessOnATablet() {
        // A tablet has an android_id, kept in Secure and read through System too: Robolectric has none and no such redirect.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "9774d56d682e549c")
        Settings.System.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "9774d56d682e549c")
        // A new process: no click remembered yet, and the app's one Bluetooth helper made for this app.
        lastClickTime = 0
        val helper = Class.forName("com.syrirex.common.FunKt").getDeclaredField("bleHelper\$delegate").apply { isAccessible = true }.get(null)
        helper.javaClass.getDeclaredField("_value").apply { isAccessible = true }.set(helper, BluetoothHelper())
    }

    @After
    fun processEnds() {
        Utils.context = null
    }
}
