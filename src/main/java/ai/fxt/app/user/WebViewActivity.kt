/*
 * Shows a web page whose address comes from the url intent extra, with a progress bar and a
 * toolbar title taken from the loaded page. Settings and both clients are applied before the first
 * load, so that load already uses them. Links with the fxt prefix go to the app's link router
 * instead of the web view.
 */
package ai.fxt.app.user

import ai.fxt.app.R
import ai.fxt.app.base.BaseActivity
import android.annotation.SuppressLint
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import app.utils.LinkRouter

/**
 * 内部跳转到网页
 */
@SuppressLint("SetJavaScriptEnabled")
class WebViewActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webview)
        setupToolbar()
        val url = intent.getStringExtra("url")
        configureWebView()
        findViewById<WebView>(R.id.contentWebView).loadUrl(url)
    }

    private fun configureWebView() {
        val setting = findViewById<WebView>(R.id.contentWebView).getSettings()
        setting.setAllowContentAccess(true)
        setting.setCacheMode(WebSettings.LOAD_DEFAULT)
        // Wide viewport together with overview mode fits the page to the screen width.
        setting.setUseWideViewPort(true)
        setting.setLoadWithOverviewMode(true)
        setting.setJavaScriptEnabled(true)
        setting.setSupportZoom(true)
        setting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From API 21 on, http content inside an https page is blocked.
            setting.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW)
        }
        findViewById<WebView>(R.id.contentWebView).setWebChromeClient(object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                // The bar is shown on every progress update and hidden once loading reaches 100;
                // at that point the toolbar title becomes the page title.
                findViewById<ProgressBar>(R.id.progressbar).setVisibility(View.VISIBLE)
                findViewById<ProgressBar>(R.id.progressbar).setProgress(newProgress)
                if (newProgress == 100) {
                    findViewById<ProgressBar>(R.id.progressbar).setVisibility(View.GONE)
                    val actionBar = supportActionBar
                    actionBar?.let{
                        actionBar.setTitle(findViewById<WebView>(R.id.contentWebView).title)
                    }
                }
            }
        })

        findViewById<WebView>(R.id.contentWebView).setWebViewClient(object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                if (url.startsWith("fxt")) {
                    LinkRouter.route(this@WebViewActivity, url)
                } else {
                    view.loadUrl(url)
                }
                // Returning true stops the web view from handling the url itself, since this
                // method has already routed it or loaded it in the same view.
                return true
            }
        })
    }
}
