/*
 * Activity opened from a Umeng push click; it shows the activity_mipush layout and takes the
 * message intent through onMessage after the superclass handles it.
 */
package com.syrirex.umeng

import android.content.Intent
import android.os.Bundle
import com.syrirex.R
import com.umeng.message.UmengNotifyClickActivity

class MipushActivity : UmengNotifyClickActivity(){
    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.activity_mipush)
    }

    override fun onMessage(intent: Intent) {
        super.onMessage(intent)
        intent.getStringExtra("body")
    }
}
