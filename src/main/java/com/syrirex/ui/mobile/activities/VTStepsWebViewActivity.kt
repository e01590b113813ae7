/*
 * Shows a bridged web page whose URL, record id, profile id and title arrive as intent extras.
 * When LTPValue is 0 or 2, the logged-in user's token is also set as a cookie for that URL; it
 * always goes in the query string. Two JavaScript bridge handlers let the page open the history
 * screen or an article in WebViewActivity, each answering the page with a fixed text. The toolbar
 * keeps the intent's title whatever the page reports, and the home button acts like system back.
 */
package com.syrirex.ui.mobile.activities

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import anet.channel.util.Utils
import com.syrirex.R
import com.syrirex.authenticator.Authenticator
import com.syrirex.common.LTPValue
import com.syrirex.common.formJson
import com.syrirex.repo.JsItemData
import com.github.lzyzsd.jsbridge.BridgeHandler
import com.github.lzyzsd.jsbridge.BridgeWebView
import com.github.lzyzsd.jsbridge.DefaultHandler
import com.umeng.message.PushAgent
import org.koin.android.ext.android.inject

class VTStepsWebViewActivity : AppCompatActivity() {
    private val authenticator: Authenticator by inject()

    /**
     * These are the extra keys callers use for the page URL, title, record id and profile id.
     */
    companion object {
        const val IN_URL = "url"
        const val TITLE = "title"
        const val ID = "id"
        const val PROFILE_ID = "profile_id"
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bridge_web_view)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        PushAgent.getInstance(Utils.context).onAppStart()
        val url = intent.getStringExtra(IN_URL)
        // Both ids default to 0 when the caller omits them.
        val id = intent.getLongExtra(ID, 0)
        val profileId = intent.getLongExtra(PROFILE_ID, 0)
        val titleText = intent.getStringExtra(TITLE)
        // For other values no cookie is set, and the token reaches the page only through the query
        // string at load.
        if (LTPValue == 0 || LTPValue == 2) {
            val cookieManager = CookieManager.getInstance()
            cookieManager.setAcceptCookie(true)
            // From API 21 the cookie is written and flushed at once. Older releases clear session
            // cookies first and sync the store through CookieSyncManager.
            if (Build.VERSION.SDK_INT >= 21) {
                cookieManager.setCookie(
                    url,
                    "access_token=" + authenticator.getLoginUser().authToken
                )
                cookieManager.flush()
            } else {
                cookieManager.removeSessionCookie()
                cookieManager.setCookie(
                    url,
                    "access_token=" + authenticator.getLoginUser().authToken
                )
                CookieSyncManager.createInstance(this).sync()
            }

        }
        val webSettings = findViewById<BridgeWebView>(R.id.webView).settings
        webSettings.javaScriptEnabled = true
        // Passing true also clears disk files, so the page and its assets are fetched anew rather
        // than from earlier visits.
        findViewById<BridgeWebView>(R.id.webView).clearCache(true)
        findViewById<BridgeWebView>(R.id.webView).setDefaultHandler(DefaultHandler())
        findViewById<BridgeWebView>(R.id.webView).registerHandler("checkhistory",
            BridgeHandler { data, callback ->
                val mIntent: Intent =
                    Intent(this@VTStepsWebViewActivity, VTHistoryActivity::class.java)
                // The profile id comes from this activity's extras; the page's data is ignored by
                // this handler.
                mIntent.putExtra("profile id", profileId)
                startActivity(mIntent)
                callback.onCallBack("查看历史记录")
            })
        findViewById<BridgeWebView>(R.id.webView).registerHandler("checkarticle",
            BridgeHandler { data, callback ->
                val jsItemData = formJson(data, JsItemData::class.java)
                val mIntent = Intent(this@VTStepsWebViewActivity, WebViewActivity::class.java)
                mIntent.putExtra("url", jsItemData.link_url)
                startActivity(mIntent)
                callback.onCallBack("查看文章详情")
            })
        findViewById<BridgeWebView>(R.id.webView).webChromeClient = object : WebChromeClient() {
            // The page's title is ignored, and the bar is set to the title passed in the intent.
            override fun onReceivedTitle(view: WebView?, title: String?) {
                super.onReceivedTitle(view, title)
                supportActionBar?.title = titleText
            }
        }
        // The query is appended after a literal "?". For example, id 5 gives a query ending
        // "&id=5&equipment=app".
        findViewById<BridgeWebView>(R.id.webView).loadUrl("$url?auth_token=${authenticator.getLoginUser().authToken}&id=${id}&equipment=app")
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item == null) return false
        return when (item.itemId) {
            android.R.id.home -> {
                // Home goes through onBackPressed so it behaves the same as the system back key.
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }


    /**
     * Adds nothing to the base class's teardown.
     */
    override fun onDestroy() {
        super.onDestroy()
    }
}
