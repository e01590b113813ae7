/*
 * Shows one of two sample report images under a titled toolbar, chosen by an integer extra.
 */
package com.syrirex.ui.mobile.activities

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import com.syrirex.R
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

class SampleReportActivity : AppCompatActivity() {

    companion object {
        /**
         * Intent extra holding the sample number: 1 selects the first report and any other value
         * selects the second.
         */
        const val IN_SAMPLE = "in_sample"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sample_report)
        setSupportActionBar(findViewById(R.id.toolbar))
        with(supportActionBar) {
            this?.setDisplayHomeAsUpEnabled(true)
            this?.title = "报告示例"
        }

        // The extras bundle must be present or the !! throws, while a missing key still defaults
        // to 1. For example, IN_SAMPLE = 2 gives sample_report2, and 0 does too.
        val sample = when (intent.extras!!.getInt(IN_SAMPLE, 1) == 1) {
            true -> R.mipmap.sample_report1
            false -> R.mipmap.sample_report2
        }

        Glide.with(this)
                .load(sample)
                .apply(RequestOptions.noTransformation())
                .into(findViewById<AppCompatImageView>(R.id.vReportImage))
    }

    /**
     * Up acts as Back; null items are unhandled.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return if (item == null) {
            false
        } else {
            if (item.itemId == android.R.id.home) {
                onBackPressed()
                true
            } else {
                super.onOptionsItemSelected(item)
            }
        }
    }
}
