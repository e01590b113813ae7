/*
 * Builds a fullscreen tablet screen at full window brightness and places FileSelectionFragment in
 * navHost. The fragment is created from the left_vision and right_vision extras, which default to
 * 0 when absent. Each activity result is passed on to every fragment the manager holds.
 */
package com.syrirex.ui.pad.activitys

import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import com.syrirex.R
import com.syrirex.common.enterFullScreen
import com.syrirex.common.setWindowBrightness
import com.syrirex.ui.pad.fragments.file.FileSelectionFragment

/**
 * Attaches a family test result (float extras left_vision / right_vision) to a profile.
 */
class FileSelectionActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // The window flags and brightness are set before super.onCreate and before the content
        // view is attached.
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        enterFullScreen()
        setWindowBrightness(this, 1.0f)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pad_check)
        // On recreation the restored fragment keeps its own arguments, so it is not rebuilt from
        // the intent.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(
                    R.id.navHost, FileSelectionFragment.create(
                        intent.getFloatExtra("left_vision", 0f),
                        intent.getFloatExtra("right_vision", 0f)
                    )
                )
                .commit()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results started with this activity (the avatar crop) belong to its fragments.
        supportFragmentManager.fragments.forEach {
            // Each fragment receives every result and must check requestCode itself.
            it.onActivityResult(requestCode, resultCode, data)
        }
    }
}
