package com.syrirex.ui.pad.activitys

import android.os.Bundle
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import com.syrirex.R
import com.syrirex.common.enterFullScreen
import com.syrirex.common.setWindowBrightness
import com.syrirex.ui.pad.fragments.fileview.ChartViewFragment

/**
 * Vision history chart of the profile given by the Long extra "profile id".
 */
class FileViewActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        enterFullScreen()
        setWindowBrightness(this, 1.0f)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pad_check)
        val fragment = ChartViewFragment()
        supportFragmentManager.beginTransaction()
            .replace(R.id.navHost, fragment)
            .commitNow()
        // create() needs the fragment attached (it reads the view model).
        fragment.create(intent.getLongExtra("profile id", -1))
    }
}
