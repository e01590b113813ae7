/*
 * Opens fullscreen at full window brightness and shows FileViewSelectionFragment in navHost. It
 * uses the same activity_pad_check layout as FileSelectionActivity and FileViewActivity.
 */
package com.syrirex.ui.pad.activitys

import android.os.Bundle
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import com.syrirex.R
import com.syrirex.common.enterFullScreen
import com.syrirex.common.setWindowBrightness
import com.syrirex.ui.pad.fragments.file.FileViewSelectionFragment

/**
 * Lists the profiles; a tap opens FileViewActivity on top.
 */
class FileViewSelectionActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        enterFullScreen()
        setWindowBrightness(this, 1.0f)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pad_check)
        // Added only on a fresh start, because after recreation the fragment manager restores the
        // fragment and its arguments itself.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.navHost, FileViewSelectionFragment.create())
                .commit()
        }
    }
}
