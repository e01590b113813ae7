/*
 * Opens a full-screen host that shows only SelectSceneFragment inside the navHost container of the
 * shared activity_pad_check layout. Window setup runs before super.onCreate and setContentView, in
 * the same order as the other pad screens.
 */
package com.syrirex.ui.pad.activitys

import android.os.Bundle
import android.view.WindowManager

import androidx.appcompat.app.AppCompatActivity

import com.syrirex.R
import com.syrirex.common.enterFullScreen
import com.syrirex.common.setWindowBrightness
import com.syrirex.ui.pad.fragments.select.SelectSceneFragment

class SelectSceneActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        enterFullScreen()
        setWindowBrightness(this,1.0f)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pad_check)
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.navHost, SelectSceneFragment())
            .commit()
    }
}
