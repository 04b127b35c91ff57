/*
 * Opens AgentWebAty with a url extra and checks the web view found in its layout: the url it
 * loaded, caching turned off and JavaScript turned on. It then steps back once within the page,
 * checks that a further back key does not go back again, and leaves with the back button.
 */
package com.dorrilor.homefurnishing

import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import com.dorrilor.homefurnishing.activity.AgentWebAty
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** AgentWebAty: the page of its url extra in the web view, back within the page, then leaving. */
@RunWith(RobolectricTestRunner::class)
class WebTest : AppHarness() {

    /**
     * Searches depth-first for the first WebView at or below this view, since the web view sits in
     * a frame added to the layout rather than as a direct child.
     */
    private fun View.webView(): WebView? = this as? WebView
        ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).webView() } }

    private fun back(activity: AgentWebAty) = activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))

    @Test
    fun pageBackWithinThenLeave() {
        val url = "http://203.0.113.10:8091/activity/spring.html?userId=1"
        val web = launch(AgentWebAty::class.java, Intent().putExtra("url", url))
        val view = web.findViewById<ViewGroup>(R.id.ll).webView()!!
        assertEquals(url, shadowOf(view).lastLoadedUrl)
        assertEquals(WebSettings.LOAD_NO_CACHE, view.settings.cacheMode)
        assertTrue(view.settings.javaScriptEnabled)

        // a link followed inside the page; back returns to the first page, a second back leaves
        shadowOf(view).pushEntryToHistory(url)
        view.loadUrl("http://203.0.113.10:8091/activity/rules.html")
        shadowOf(view).pushEntryToHistory("http://203.0.113.10:8091/activity/rules.html")
        back(web)
        assertEquals(url, view.originalUrl)
        assertFalse(web.isFinishing)
        back(web)
        // Only the first back key went back in the page; the second found no earlier page.
        assertEquals(1, shadowOf(view).goBackInvocations)
        web.onBackPressed()
        assertTrue(web.isFinishing)
    }
}
