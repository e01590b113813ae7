/*
 * Hosts WXEntryFragment by inflating activity_wxentry and replacing the navHost contents. Because
 * this runs on every onCreate, a recreated activity swaps the restored fragment for a new one.
 */
package com.syrirex.wxapi

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.syrirex.R
import com.syrirex.ui.mobile.fragments.wxlogin.WXEntryFragment

class WXEntryActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wxentry)

        this.supportFragmentManager
            .beginTransaction()
            .replace(R.id.navHost, WXEntryFragment())
            .commit()
    }
}
