package com.syrirex.ui.mobile.activities

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import anet.channel.util.Utils
import com.syrirex.R
import com.syrirex.ui.mobile.fragments.visonHelp.VisionHelpFragment
import com.lorretec.api.api.RespFrontPageReward
import com.umeng.message.PushAgent

/**
 * Shows the score help page for the home page data passed as "frontPage" and the "patient id".
 */
class VisionHelpActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vision_help)
        PushAgent.getInstance(Utils.context).onAppStart()
        // The fragment is declared in the layout, so its view exists once the content view is set.
        val visionHelpFragment = supportFragmentManager
            .findFragmentById(R.id.visionHelpFragment) as VisionHelpFragment
        visionHelpFragment.setData(
            intent.getLongExtra("patient id", 0),
            intent.getSerializableExtra("frontPage") as RespFrontPageReward.RespFrontPage
        )
    }
}
