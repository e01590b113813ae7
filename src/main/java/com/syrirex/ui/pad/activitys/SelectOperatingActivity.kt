/*
 * Shows SelectOperatingFragment and asks UpdateViewModel for an app update. When an update with a
 * download link arrives, it builds an UpdateHelper.VersionInfo from the link, the force_upgrade
 * code and the change log.
 */
package com.syrirex.ui.pad.activitys

import android.os.Bundle
import android.view.WindowManager

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer

import com.syrirex.R
import com.syrirex.common.enterFullScreen
import com.syrirex.common.setWindowBrightness
import com.syrirex.ui.pad.fragments.operating.SelectOperatingFragment
import com.syrirex.ui.pad.update.UpdateViewModel
import com.dormetra.update.UpdateHelper

import org.koin.androidx.viewmodel.ext.android.viewModel

import timber.log.Timber

class SelectOperatingActivity :AppCompatActivity(){
    private var forceUpgrade=0
    private val viewModel: UpdateViewModel by viewModel()
    override fun onCreate(savedInstanceState: Bundle?) {
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        enterFullScreen()
        setWindowBrightness(this,1.0f)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pad_check)
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.navHost,SelectOperatingFragment())
            .commit()
        // A null value or an empty download link is skipped with a debug log, so no update prompt
        // is built in that case.
        viewModel.updateValue.observe(this, Observer {
            it?.run {
                if (download_link.isNullOrEmpty()){
                    Timber.d("地址为空 不理")
                    return@run
                }
                forceUpgrade=it.force_upgrade
                UpdateHelper.VersionInfo(this@SelectOperatingActivity)
                    .setUrl(download_link?:"")
                    .setUpdateCode(it.force_upgrade)
                    .setContent((change_log?:"小易也不知道更新了撒").replace("\\n","\n"))
                    .build()
            }
        })
        viewModel.checkUpdateApp()
    }
}
