/*
 * Hosts the device-binding step. On creation it reads a stored boolean flag and shows either a
 * Bluetooth bind fragment or a scan bind fragment in navHost. Activity results are passed on to
 * the attached fragments, and the toolbar home button acts as back.
 */
package com.syrirex.ui.pad.activitys

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.WindowManager

import androidx.appcompat.app.AppCompatActivity

import com.syrirex.R
import com.syrirex.common.Preference
import com.syrirex.common.enterFullScreen
import com.syrirex.common.setWindowBrightness
import com.syrirex.ui.pad.fragments.bind.BlueToothBindFragment
import com.syrirex.ui.pad.fragments.bind.ScanBindFragment

class PadBindingActivity : AppCompatActivity(){
    override fun onCreate(savedInstanceState: Bundle?) {
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        setWindowBrightness(this,1.0f)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        enterFullScreen()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pad_bind)
        // The flag chooses the path: true shows BlueToothBindFragment(1), and false shows
        // ScanBindFragment.
        if (devBindValue){
            supportFragmentManager.beginTransaction()
                .replace(R.id.navHost, BlueToothBindFragment(1))
                .commit()
        }else{
            supportFragmentManager.beginTransaction()
                .replace(R.id.navHost, ScanBindFragment())
                .commit()
        }
    }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every fragment currently in the manager receives each result without filtering by
        // request code, so the bind fragment on screen can handle results of activities it
        // started.
        supportFragmentManager.fragments.forEach {
            it.onActivityResult(requestCode, resultCode, data)
        }
    }
    /**
     * Delegated to Preference with the key "deice binding key" and a default of false; onCreate
     * reads it once to pick the fragment.
     */
    private val devBindValue by Preference(this, "deice binding key",false)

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
