/*
 * Shows a product page for users with no bound device, with two actions: opening the bind flow as
 * a fragment over the page, or opening the shop in WebViewActivity. The scroll view and the
 * content frame are always toggled as a pair. A back-stack listener restores the page once every
 * bind fragment has been popped.
 */
package com.syrirex.ui.mobile.activities

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.ScrollView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import com.syrirex.R
import com.syrirex.common.amp
import com.syrirex.ui.mobile.fragments.bindDevice.BindDeviceFragment
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.umeng.message.PushAgent

class NotBindDeviceActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_not_bind_device)
        PushAgent.getInstance(this).onAppStart()
        setSupportActionBar(findViewById(R.id.toolbar))
        with(supportActionBar) {
            this?.setDisplayHomeAsUpEnabled(true)
            this?.title = "小易视力检测仪"
        }

        // RequestOptions.noTransformation() stops Glide from applying any of its default
        // transformations to the product image.
        Glide.with(this)
                .load(R.drawable.shangpin_normal)
                .apply(RequestOptions.noTransformation())
                .into(findViewById<AppCompatImageView>(R.id.img))

        // Hides the product scroll view and shows BindDeviceFragment in the content frame. The
        // transaction is on the back stack, so Back and the fragment's pop after a bind bring the
        // scroll view back. Each click replaces the fragment with a new instance.
        findViewById<View>(R.id.goBindService).setOnClickListener {
            amp().logEvent("click bind device")
            findViewById<FrameLayout>(R.id.content).visibility = View.VISIBLE
            findViewById<ScrollView>(R.id.scrollView2).visibility = View.GONE
            supportFragmentManager
                    .beginTransaction()
                    .replace(R.id.content, BindDeviceFragment())
                    .addToBackStack(null)
                    .commit()
        }
        // Fires on every back-stack change but acts only when the count reaches 0, after the last
        // bind fragment is popped; until then the page stays hidden.
        supportFragmentManager.addOnBackStackChangedListener {
            if (supportFragmentManager.backStackEntryCount == 0) {
                findViewById<FrameLayout>(R.id.content).visibility = View.GONE
                findViewById<ScrollView>(R.id.scrollView2).visibility = View.VISIBLE
            }
        }
        findViewById<View>(R.id.goBuy).setOnClickListener {
            amp().logEvent("click buy aeye glass")
            // The shop address travels as the "url" extra.
            startActivity(Intent(this, WebViewActivity::class.java).apply {
                putExtra("url", "https://shop.example/s/store")
            })
        }
    }

    /**
     * Treats the toolbar's Up button as Back, so it pops a shown bind fragment first and otherwise
     * finishes. A null item is reported as unhandled, and other items get the default handling.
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
