/*
 * Hosts a training fragment declared in the layout and hands it the patient id taken from the
 * launching intent; the action bar's home item goes back.
 */
package com.syrirex.ui.mobile.activities

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import anet.channel.util.Utils
import com.syrirex.R
import com.syrirex.ui.mobile.fragments.aeyeTraing.AeyeTraingFragment
import com.umeng.message.PushAgent

class AeyeTrainingActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vison_kraining)
        PushAgent.getInstance(Utils.context).onAppStart()
        // The cast throws if the layout holds no such fragment under this id.
        val traingFrag = supportFragmentManager
            .findFragmentById(R.id.aeye_kraing_farg) as AeyeTraingFragment
        // A missing "patient id" extra yields 0, which is still passed to the fragment.
        intent.getLongExtra("patient id", 0)
            .also { traingFrag.setPatientId(it) }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        item?.run {
            return when (itemId) {
                android.R.id.home -> {
                    onBackPressed()
                    true
                }
                else -> super.onOptionsItemSelected(this)
            }
        }
        // Reached only for a null item, because each non-null item returns from inside run.
        return false
    }
}
