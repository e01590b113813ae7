/*
 * Opens a full-screen, brightened host whose only content is a BarCodeFragment, placed into the
 * navHost container of the shared activity_pad_check layout.
 */
package com.syrirex.ui.pad.activitys

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.WindowManager

import androidx.appcompat.app.AppCompatActivity

import com.syrirex.R
import com.syrirex.common.enterFullScreen
import com.syrirex.common.setWindowBrightness
import com.syrirex.ui.pad.fragments.scan.BarCodeFragment

class HospitalScanActivity :AppCompatActivity(){
    companion object{
        private const val RequestCode_Grant_Camera_Permission=0x00
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        // Window flags, full-screen mode and brightness are applied before super.onCreate and
        // setContentView, so the layout is first shown in that window state.
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        enterFullScreen()
        setWindowBrightness(this,1.0f)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pad_check)
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.navHost,BarCodeFragment())
            .commit()
    }

    @SuppressLint("NewApi")
    override fun onResume() {
        super.onResume()
    }
}
