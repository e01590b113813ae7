/*
 * Prepares a fullscreen window at full brightness that stays on. It then picks the family or the
 * firm game fragment from the family extra and hands either one the same values read from the
 * intent. Back asks for confirmation before the activity finishes, and onDestroy clears the
 * keep-screen-on flag again.
 */
package com.syrirex.ui.pad.activitys

import android.os.Bundle
import android.view.WindowManager
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.syrirex.R
import com.syrirex.common.enterFullScreen
import com.syrirex.common.setWindowBrightness
import com.syrirex.ui.pad.fragments.vt.test.VTFamilyGameFragment
import com.syrirex.ui.pad.fragments.vt.test.VTFamilyGameFragmentArgs
import com.syrirex.ui.pad.fragments.vt.test.VTFirmGameFragment
import com.syrirex.ui.pad.fragments.vt.test.VTFirmGameFragmentArgs

/**
 * Tablet vision test: family == 1 shows the family game, anything else the firm game. The
 * intent extras become the fragment arguments; profileId is always -1 so the over screen shows.
 */
class VTGamePadActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        setWindowBrightness(this, 1.0f)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        enterFullScreen()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vision_game_pad)
        // A recreated activity already has its fragment restored with its arguments, so nothing is
        // built again.
        if (savedInstanceState != null) return
        // Missing extras default to -1 for age and scenes and to 0 for mt_mode; the string extras
        // read below come through as null when absent.
        val age = intent.getIntExtra("age", -1)
        val mtMode = intent.getIntExtra("mt_mode", 0)
        val scenes = intent.getIntExtra("scenes", -1)
        // Only exactly 1 selects the family game; a missing extra reads as 0 and so gives the firm
        // game.
        val fragment = if (intent.getIntExtra("family", 0) == 1) {
            VTFamilyGameFragment().apply {
                // The generated Args builder turns the values into the argument bundle the
                // fragment reads. The firm branch below sets the same fields in the same order.
                arguments = VTFamilyGameFragmentArgs.Builder()
                    .setProfileId(-1L)
                    .setAge(age)
                    .setName(intent.getStringExtra("name"))
                    .setDeviceName(intent.getStringExtra("device_name"))
                    .setGradeName(intent.getStringExtra("grade_name"))
                    .setType(intent.getStringExtra("type"))
                    .setGradeClassName(intent.getStringExtra("grade_class_name"))
                    .setTestMode(intent.getStringExtra("test_mode"))
                    .setMtMode(mtMode)
                    .setScenes(scenes)
                    .build()
                    .toBundle()
            }
        } else {
            VTFirmGameFragment().apply {
                arguments = VTFirmGameFragmentArgs.Builder()
                    .setProfileId(-1L)
                    .setAge(age)
                    .setName(intent.getStringExtra("name"))
                    .setDeviceName(intent.getStringExtra("device_name"))
                    .setGradeName(intent.getStringExtra("grade_name"))
                    .setType(intent.getStringExtra("type"))
                    .setGradeClassName(intent.getStringExtra("grade_class_name"))
                    .setTestMode(intent.getStringExtra("test_mode"))
                    .setMtMode(mtMode)
                    .setScenes(scenes)
                    .build()
                    .toBundle()
            }
        }
        // nav_host_fragment is this layout's container; the other tablet screens place their
        // fragments in navHost.
        supportFragmentManager.beginTransaction()
            .replace(R.id.nav_host_fragment, fragment)
            .commit()
    }

    override fun onBackPressed() {
        // Back does not leave directly: finish runs only from the dialog's OK button, and cancel
        // just closes the dialog and keeps the test running.
        AlertDialog.Builder(this)
            .setMessage("确定要退出视力检测吗？")
            .setPositiveButton(android.R.string.ok) { dialog, _ ->
                dialog.dismiss()
                finish()
            }
            .setNegativeButton(android.R.string.cancel) { dialog, _ ->
                dialog.dismiss()
            }
            .show()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears the keep-screen-on flag that onCreate added to this window.
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
