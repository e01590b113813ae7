/*
 * Shows the scan-to-bind screen as a fullscreen, brightened window whose navHost container holds
 * QRCodeHomeFragment.
 */
package com.syrirex.ui.pad.activitys

import android.os.Bundle
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import com.syrirex.R
import com.syrirex.common.enterFullScreen
import com.syrirex.common.setWindowBrightness
import com.syrirex.ui.pad.fragments.scan.QRCodeHomeFragment

/**
 * 扫码绑定界面
 */

class BindScanActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {

        // Window flags, fullscreen mode and brightness are applied before super.onCreate and
        // setContentView, so the window is set up before any content is laid out.
        this.window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )

        // 全屏
        enterFullScreen()

        // 提升屏幕亮度
        setWindowBrightness(this, 1f)
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_pad_check)

        // Using replace means that when the activity is recreated, the new QRCodeHomeFragment
        // takes the place of the restored one instead of being stacked on it.
        supportFragmentManager.beginTransaction()
            .replace(R.id.navHost, QRCodeHomeFragment())
            .commit()

    }
}
