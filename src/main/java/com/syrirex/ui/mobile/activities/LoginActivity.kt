/*
 * Hosts the login and registration screens through a navigation host, sets screen mode,
 * keep-screen-on and push start-up, and registers the injected WeChat API before the user acts. An
 * intent flag can jump straight to registration.
 */
package com.syrirex.ui.mobile.activities

import android.os.Bundle
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.Navigation
import anet.channel.util.Utils
import com.syrirex.R
import com.syrirex.common.switchScreen
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.umeng.message.PushAgent
import org.koin.android.ext.android.inject

class LoginActivity : AppCompatActivity() {
    companion object {
        const val IN_IS_REGISTER = "is register"
    }

    private val wxApi by inject<IWXAPI>()
    /**
     * Lazy because the nav host fragment exists only after setContentView.
     */
    private val navController
        by lazy {
            Navigation.findNavController(this, R.id.nav_host_fragment)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        switchScreen()
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        PushAgent.getInstance(Utils.context).onAppStart()

        wxApi.registerApp("YOUR_WECHAT_APP_ID")

        // Without the extra, the graph's start destination stays shown.
        if (intent.getBooleanExtra(IN_IS_REGISTER, false)) {
            navController.navigate(R.id.registerFragment)
        }
    }
}
