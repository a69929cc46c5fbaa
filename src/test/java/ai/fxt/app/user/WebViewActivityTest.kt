package ai.fxt.app.user

import ai.fxt.app.AppTest
import ai.fxt.app.R
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ProgressBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The in-app page loads its url, shows progress, takes the page title and routes fxt links. */
class WebViewActivityTest : AppTest() {
    @Test
    fun loadsUrlShowsProgressSetsTitleAndRoutesFxtLinks() {
        val url = driver.app.getString(R.string.introPage_url)
        val page = driver.start("WebViewActivity", mapOf("url" to url)) as WebViewActivity
        val web = driver.view("contentWebView") as WebView
        val engine = shadowOf(web)
        assertEquals(url, engine.lastLoadedUrl)
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.settings.mixedContentMode)

        val bar = driver.view("progressbar") as ProgressBar
        // A partial progress value shows the bar at that value.
        engine.webChromeClient.onProgressChanged(web, 40)
        assertEquals(View.VISIBLE, bar.visibility)
        assertEquals(40, bar.progress)

        engine.performSuccessfulPageLoadClientCallbacks()
        val other = "http://localhost:18765/fxt/other.html"
        // Returning true means the client took the link and loaded it in this WebView.
        assertTrue(engine.webViewClient.shouldOverrideUrlLoading(web, other))
        assertEquals(other, engine.lastLoadedUrl)
        driver.settle(0)
        assertEquals(View.GONE, bar.visibility)
        // The shadow reports the loaded url as the page title, and the activity copies that title
        // to its action bar.
        assertEquals(other, web.title)
        assertEquals(other, page.supportActionBar!!.title)
        assertEquals(page, driver.current)
        // An openPage link with pageName=buyPage starts BuyProductActivity.
        assertTrue(engine.webViewClient.shouldOverrideUrlLoading(web, "fxt://openPage?pageName=buyPage"))
        driver.settle()
        assertEquals("BuyProductActivity", driver.current?.javaClass?.simpleName)
    }
}
