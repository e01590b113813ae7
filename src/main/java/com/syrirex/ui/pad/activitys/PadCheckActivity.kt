/*
 * Shows the check screen for one case. When getScenesCodeVue returns 1, it builds a
 * HospitalCheckFragment from scanned user data in the intent; otherwise it builds a
 * ScreeningCheckFragment from an MQTT message in the intent. Back, including the toolbar home
 * button, ends the activity.
 */
package com.syrirex.ui.pad.activitys

import android.os.Bundle
import android.view.MenuItem
import android.view.WindowManager

import androidx.appcompat.app.AppCompatActivity

import com.syrirex.R
import com.syrirex.common.enterFullScreen
import com.syrirex.common.getScenesCodeVue
import com.syrirex.common.setWindowBrightness
import com.syrirex.ui.pad.fragments.check.HospitalCheckFragment
import com.syrirex.ui.pad.fragments.check.ScreeningCheckFragment
import com.lorretec.api.api.ReqMqttMessage
import com.lorretec.api.api.RespPadUserData

class PadCheckActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN)
        setWindowBrightness(this,1.0f)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        enterFullScreen()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pad_check)
        // The scene code decides which intent extras must be present. A value of 1 needs "scan
        // data", with "current type" defaulting to 0; any other value needs "mqtt msg data". If a
        // required extra is missing, the non-null cast throws.
        if (getScenesCodeVue(this)==1){
            supportFragmentManager
                .beginTransaction()
                .replace(R.id.navHost,HospitalCheckFragment().create(intent.getIntExtra("current type",0),intent.getSerializableExtra("scan data") as RespPadUserData.RespResult))
                .commit()
        }else{
            supportFragmentManager
                .beginTransaction()
                .replace(R.id.navHost,ScreeningCheckFragment().create(intent.getSerializableExtra("mqtt msg data") as ReqMqttMessage.Data))
                .commit()
        }

    }
    override fun onBackPressed() {

        super.onBackPressed()
        // finish() runs after the default back handling so that the activity closes.
        finish()
    }
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
       return  if (item!=null){
            when (item.itemId) {
                android.R.id.home -> {
                    onBackPressed()
                    true
                }
                else -> super.onOptionsItemSelected(item)
            }
        }else false
    }
}
