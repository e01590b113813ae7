/*
 * Builds the full-screen tablet home screen, shows the bound device code, remote-control name,
 * screening distance and usage scene, and swaps the main fragment to match the chosen scene. The
 * distance and scene values are persisted through Preference delegates. Each has a drop-down popup
 * that writes the new value, and the popup's dismiss listener then re-applies the label, the
 * fragment and the mode field. An UpdateViewModel check runs once in onCreate, and its observer
 * hands any download link to UpdateHelper. onDestroy tears down Bluetooth and update state and
 * then ends the whole process.
 */
package com.syrirex.ui.pad.activitys

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.view.doOnPreDraw
import androidx.core.widget.PopupWindowCompat
import androidx.lifecycle.Observer
import anet.channel.util.Utils
import com.syrirex.R
import com.syrirex.common.MTMode
import com.syrirex.common.Preference
import com.syrirex.common.amp
import com.syrirex.common.enterFullScreen
import com.syrirex.common.getBleHelper
import com.syrirex.common.devBindValue
import com.syrirex.common.isFastDoubleClick
import com.syrirex.common.setWindowBrightness
import com.syrirex.common.testStart
import com.syrirex.ui.pad.fragments.hospital.HospitalFragment
import com.syrirex.ui.pad.fragments.screening.ScreeningFragment
import com.syrirex.ui.pad.update.UpdateViewModel
import com.google.android.material.snackbar.Snackbar
import com.dormetra.update.UpdateHelper
import kotlin.jvm.internal.Ref
import kotlin.system.exitProcess
import org.koin.androidx.viewmodel.ext.android.viewModel
import timber.log.Timber

class PadHomeActivity : AppCompatActivity() {

    /**
     * Holds the time of the last tap on the visionTest image or the last back press. Both checks
     * read and write this one field, so a tap and a back press share the same timestamp.
     */
    private var firstPressedTime = 0L
    /**
     * Copy of force_upgrade from the last update response that had a link. onDestroy clears the
     * stored update info only when this is non-zero.
     */
    private var forceUpgrade = 0

    /**
     * Persisted scene code: 1 selects HospitalFragment and the hospital label, and any other value
     * selects ScreeningFragment. The first start reads 0.
     */
    internal var scenesCodeVue by Preference(this, "scenes  key", 0) // 场景选择，医院或者筛查
    private var devCode: String by Preference(this, "deice binding code key", "")
    private var bleName: String by Preference(this, "bluetooth device name", "")

    /**
     * Persisted distance code: 1 means the 2.5 m mode, and any other value means 5.0 m. onCreate
     * and the distance popup's dismiss listener keep mode in step with it.
     */
    internal var screeningDistance by Preference(this, "screening distance", 0) // 筛查距离
    private val viewModel: UpdateViewModel by viewModel()
    /**
     * Public distance mode, derived from screeningDistance and not persisted itself. It is
     * rewritten on every create and every distance popup dismiss.
     */
    var mode: MTMode = MTMode._5M
    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        // Window flags and brightness are applied before super.onCreate and setContentView, so the
        // layout is inflated into an already full-screen, fully bright window.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        setWindowBrightness(this, 1.0f)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        enterFullScreen() //进入 活动页面自动全屏
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pad_home)

        findViewById<AppCompatTextView>(R.id.versionName).text = "版本号：v2.3.4 (1912131510)"
        // An empty persisted code falls back to the "unknown" label, so the view never shows a
        // bare prefix.
        findViewById<AppCompatTextView>(R.id.scanCode).text =
            if (devCode.isEmpty()) "编号：未知" else "编号：$devCode"
        findViewById<AppCompatTextView>(R.id.blueToothName).text =
            if (bleName.isEmpty()) "请链接遥控器" else "已连接遥控器：$bleName"
        // Both helpers only register doOnPreDraw hooks here, so their popups are created just
        // before the first draw.
        screeningDistance(this)
        sceneSelection(this)

        // Callback from the Bluetooth helper that re-reads the persisted bleName. The label
        // therefore follows whatever name was stored last.
        getBleHelper().setBleNameStatus {
            findViewById<AppCompatTextView>(R.id.blueToothName).text =
                if (bleName.isEmpty()) "请链接遥控器" else "已连接遥控器：$bleName"
        }

        findViewById<AppCompatImageView>(R.id.visionTest).setOnClickListener {
            amp().logEvent("click pad demo mode")
            // Acts as a double tap: a second tap within 500 ms of the first calls testStart.
            // Otherwise the tap only records its time, e.g. taps at 1000 and 1400 ms start the
            // test.
            if (System.currentTimeMillis() - firstPressedTime < 500) {
                testStart()
            } else {
                firstPressedTime = System.currentTimeMillis()
            }
        }

        findViewById<AppCompatTextView>(R.id.scanCode).setOnClickListener {
            if (!isFastDoubleClick()) {
                amp().logEvent("click change the tie pad")
                // The result comes back through onActivityResult, which passes it on to every
                // attached fragment.
                startActivityForResult(
                    Intent(
                        Utils.context,
                        BindScanActivity::class.java
                    ), 0x400
                )
            }
        }
        // Example: stored value 1 shows 2.5m and sets MTMode._2_5M, while 0 or any other value
        // shows 5.0m and sets MTMode._5M.
        if (screeningDistance == 1) {
            findViewById<AppCompatTextView>(R.id.distance).text =
                "筛查距离：2.5m"
            mode = MTMode._2_5M
        } else {
            findViewById<AppCompatTextView>(R.id.distance).text =
                "筛查距离：5.0m"
            mode = MTMode._5M
        }

        if (scenesCodeVue == 1) {
            findViewById<AppCompatTextView>(R.id.scenesToBeUsed).text =
                "选择场景：医院使用"
        } else {
            findViewById<AppCompatTextView>(R.id.scenesToBeUsed).text =
                "选择场景：校园筛查"
        }
        // Replaces whatever is in navHost, so after a recreate the fragment again matches the
        // persisted scene.
        if (scenesCodeVue == 1) {
            supportFragmentManager?.beginTransaction()
                ?.replace(R.id.navHost, HospitalFragment())?.commit()
        } else {
            supportFragmentManager?.beginTransaction()
                ?.replace(R.id.navHost, ScreeningFragment())?.commit()
        }

        viewModel.updateValue.observe(this, Observer {
            if (it != null) {
                // A response with a null or empty link is ignored, so forceUpgrade keeps its
                // earlier value.
                if (it.download_link.isNullOrEmpty()) {
                    Timber.d("地址为空 不理")
                    return@Observer
                }
                forceUpgrade = it.force_upgrade
                // The change log's literal two-character backslash-n sequences become real line
                // breaks, e.g. "a\\nb" shows as two lines. A null log falls back to a fixed
                // message.
                UpdateHelper.VersionInfo(this)
                    .setUrl(it.download_link ?: "")
                    .setUpdateCode(it.force_upgrade)
                    .setContent((it.change_log ?: "小易也不知道更新了撒").replace("\\n", "\n"))
                    .build()
            }
        })
        // Runs the check after the observer is registered. The result arrives only through
        // updateValue above.
        viewModel.checkUpdateApp()
    }

    override fun onResume() {
        super.onResume()
        // Re-reads the persisted code on every resume, so a value stored while another screen was
        // in front shows up here.
        findViewById<AppCompatTextView>(R.id.scanCode).text =
            if (devCode.isEmpty()) "编号：未知" else "编号：$devCode"

    }

    /**
     * Creates one popup per call and wires it to the scene label. The label click toggles the
     * popup, a choice in the popup persists the scene, and dismissal redraws the label and swaps
     * the fragment.
     */
    private fun sceneSelection(activity: Activity) {
        activity.findViewById<AppCompatTextView>(R.id.scenesToBeUsed).doOnPreDraw {
            // Shared toggle captured by all three listeners: true means the next label click opens
            // the popup, and false means it closes it.
            val isOpenPopup = Ref.BooleanRef()
            isOpenPopup.element = true
            val inflater = LayoutInflater.from(Utils.context)
            val contentView = inflater.inflate(
                R.layout.pro_scenes_switch,
                null
            )
            val window = PopupWindow(contentView)
            window.isOutsideTouchable = true
            window.height = ViewGroup.LayoutParams.WRAP_CONTENT
            window.width = ViewGroup.LayoutParams.WRAP_CONTENT
            contentView.findViewById<TextView>(R.id.mScreeningText).setOnClickListener {
                amp().logEvent("click choose screening")
                // Persists the choice before dismissing, because the dismiss listener reads
                // scenesCodeVue to pick the fragment.
                scenesCodeVue = 0
                isOpenPopup.element = true
                window.dismiss()
            }
            contentView.findViewById<TextView>(R.id.mHospitalText).setOnClickListener {
                amp().logEvent("click choose a hospital")
                isOpenPopup.element = true
                scenesCodeVue = 1
                window.dismiss()
            }
            // Runs on every dismissal, including the label-click close path. It restores the full
            // label that opening replaced and commits a fresh fragment even if the scene did not
            // change.
            window.setOnDismissListener {
                amp().logEvent("click dismiss selection pop window")
                if (scenesCodeVue == 1) {
                    activity.findViewById<AppCompatTextView>(R.id.scenesToBeUsed).text =
                        "选择场景：医院使用"
                    supportFragmentManager?.beginTransaction()
                        ?.replace(R.id.navHost, HospitalFragment())?.commit()
                } else {
                    activity.findViewById<AppCompatTextView>(R.id.scenesToBeUsed).text =
                        "选择场景：校园筛查"
                    supportFragmentManager?.beginTransaction()
                        ?.replace(R.id.navHost, ScreeningFragment())?.commit()
                }
            }
            activity.findViewById<AppCompatTextView>(R.id.scenesToBeUsed)
                .setOnClickListener {
                    amp().logEvent("click show selection pop window")
                    // The popup opens only once a device is bound. Otherwise a Snackbar asks the
                    // user to bind one first and the toggle is left unchanged.
                    if (activity.devBindValue) {
                        if (isOpenPopup.element) {
                            isOpenPopup.element = false
                            // While the popup is open the label shows only the bare title. The
                            // dismiss listener puts the value back.
                            activity.findViewById<AppCompatTextView>(R.id.scenesToBeUsed).text =
                                "选择场景"
                            PopupWindowCompat.showAsDropDown(
                                window,
                                activity.findViewById<AppCompatTextView>(R.id.scenesToBeUsed),
                                0, 0, Gravity.BOTTOM
                            )
                        } else {
                            // A second click while the popup is open closes it, and that close
                            // also triggers the dismiss listener.
                            isOpenPopup.element = true
                            window.dismiss()
                        }
                    } else {
                        Snackbar.make(
                            activity.findViewById<AppCompatTextView>(R.id.scenesToBeUsed),
                            "请先绑定设备",
                            Snackbar.LENGTH_LONG
                        ).show()
                    }
                }
        }
    }

    /**
     * Same popup pattern as sceneSelection, but it persists screeningDistance and, on dismiss,
     * updates the distance label and mode instead of a fragment.
     */
    private fun screeningDistance(activity: Activity) {
        activity.findViewById<AppCompatTextView>(R.id.distance).doOnPreDraw {
            val isOpenPopup = Ref.BooleanRef()
            isOpenPopup.element = true
            val inflater = LayoutInflater.from(Utils.context)
            val contentView = inflater.inflate(
                R.layout.pro_distance_switch,
                null
            )
            val window = PopupWindow(contentView)
            window.isOutsideTouchable = true
            window.height = ViewGroup.LayoutParams.WRAP_CONTENT
            window.width = ViewGroup.LayoutParams.WRAP_CONTENT
            contentView.findViewById<TextView>(R.id._5_0m).setOnClickListener {
                amp().logEvent("click choose 5 meters")
                isOpenPopup.element = true
                // Writing 0 here maps to MTMode._5M when the dismiss listener runs.
                screeningDistance = 0
                window.dismiss()
            }
            contentView.findViewById<TextView>(R.id._2_5m).setOnClickListener {
                amp().logEvent("click choose 2.5 meters")
                isOpenPopup.element = true
                screeningDistance = 1
                window.dismiss()
            }
            window.setOnDismissListener {
                amp().logEvent("click dismiss distance mode")
                if (screeningDistance == 1) {
                    activity.findViewById<AppCompatTextView>(R.id.distance).text = "筛查距离：2.5m"
                    mode = MTMode._2_5M
                } else {
                    activity.findViewById<AppCompatTextView>(R.id.distance).text = "筛查距离：5.0m"
                    mode = MTMode._5M
                }
            }
            activity.findViewById<AppCompatTextView>(R.id.distance).setOnClickListener {
                amp().logEvent("click show distance mode")
                if (activity.devBindValue) {
                    if (isOpenPopup.element) {
                        isOpenPopup.element = false
                        activity.findViewById<AppCompatTextView>(R.id.distance).text = "筛查距离"
                        PopupWindowCompat.showAsDropDown(
                            window,
                            activity.findViewById<AppCompatTextView>(R.id.distance),
                            0, 0, Gravity.BOTTOM
                        )
                    } else {
                        isOpenPopup.element = true
                        window.dismiss()
                    }
                } else {
                    Snackbar.make(
                        activity.findViewById<AppCompatTextView>(R.id.distance),
                        "请先绑定设备",
                        Snackbar.LENGTH_LONG
                    ).show()
                }
            }
        }
    }

    override fun onBackPressed() {
        // Exits only if this press comes within 2000 ms of the recorded time. Otherwise it shows
        // the "press again" toast and restarts the window.
        if (System.currentTimeMillis() - firstPressedTime < 2000) {
            super.onBackPressed()
            // Bluetooth helper cleanup runs after the system back handling, and onDestroy calls it
            // again.
            getBleHelper().onDestroy()
        } else {
            Toast.makeText(this, "再按一次退出", Toast.LENGTH_SHORT).show()
            firstPressedTime = System.currentTimeMillis()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Timber.i("场景 回调 requestCode $requestCode  resultCode $resultCode  data $data")
        // Forwards every result to all fragments in the manager, whatever the request code, so
        // each fragment must filter the codes it handles.
        supportFragmentManager.fragments.forEach {
            it.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item == null) return false
        return when (item.itemId) {
            // The toolbar home button goes through the same two-press back check.
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        getBleHelper().isBluetoothConnect = false
        getBleHelper().onDestroy()
        // Update info is cleared only when the last response required a forced upgrade.
        if (forceUpgrade != 0) {
            UpdateHelper.VersionInfo(this).clear()
        }
        // Ends the whole process after cleanup, so nothing in this process outlives this
        // activity's destruction.
        exitProcess(0)
    }
}
