/*
 * Tests the native shell around the web page through a freshly launched MainActivity under
 * Robolectric. It covers theme changes from the bridge, the back-press exchange with the page, the
 * WebView client's request and navigation rules, and the file chooser and app settings. Each test
 * calls the bridge or the WebView's registered clients directly, then reads the outcome from the
 * window colours, toasts, started intents and widget views. The back helper plays the page's side
 * of the back exchange by answering the evaluated script's callback, so each simulated press goes
 * through it.
 */
package com.daltezo.tabstudio

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.provider.Settings
import android.view.MotionEvent
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.widget.TextView
import com.daltezo.tabstudio.widget.RecognitionWidgetProvider
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ShellJobsTest {
    // J10: the page's choice is stored, recolours the bars and redraws the widget in that theme.
    @Test
    fun setThemeStoresRecoloursAndRedrawsTheWidget() {
        val activity = launchApp()
        // The widget exists before the theme changes, so the test can see that setTheme redraws
        // widgets that are already placed.
        val widget = shadowOf(AppWidgetManager.getInstance(activity))
            .createWidget(RecognitionWidgetProvider::class.java, R.layout.recognition_widget)
        activity.bridge.setTheme("light")
        assertEquals("light", AppTheme.mode(activity))
        // This status bar colour is the light one; the configuration test below also checks the
        // dark value.
        assertEquals(Color.rgb(243, 246, 247), activity.window.statusBarColor)
        val title = shadowOf(AppWidgetManager.getInstance(activity)).getViewFor(widget).findViewById<TextView>(R.id.widget_title)!!
        assertEquals(activity.getColor(R.color.widget_title_light), title.currentTextColor)
        // An unknown mode name is ignored, and the stored mode stays light.
        activity.bridge.setTheme("sepia")
        assertEquals("light", AppTheme.mode(activity))
        // Saving the mode that is already stored returns false.
        assertFalse(AppTheme.save(activity, "light"))
    }

    // J10: in system mode the app follows a night-mode change; a fixed choice does not.
    @Test
    fun systemModeFollowsConfigurationChanges() {
        val activity = launchApp()
        // Changing the qualifiers alters the configuration, but the activity only reacts when
        // onConfigurationChanged is called, so the test calls it directly.
        RuntimeEnvironment.setQualifiers("+notnight")
        activity.onConfigurationChanged(activity.resources.configuration)
        assertEquals("light", activity.bridge.systemTheme())
        assertEquals(Color.rgb(243, 246, 247), activity.window.statusBarColor)
        // Once a fixed mode is chosen, a later configuration change keeps the dark bar colour
        // instead of following the notnight qualifiers still in effect.
        activity.bridge.setTheme("dark")
        activity.onConfigurationChanged(activity.resources.configuration)
        assertEquals(Color.rgb(11, 16, 21), activity.window.statusBarColor)
        RuntimeEnvironment.setQualifiers("+night")
        // systemTheme reads the current configuration itself, so it reports dark as soon as the
        // qualifier changes, without onConfigurationChanged.
        assertEquals("dark", AppTheme.systemTheme(activity))
    }

    /**
     * Presses back once, then checks that the activity evaluated a script naming
     * TabStudioAndroidBack. The reply is passed to the callback as a quoted JSON string literal,
     * because evaluateJavascript hands script results back JSON-encoded.
     */
    private fun MainActivity.back(handled: Boolean, section: String) {
        onBackPressedDispatcher.onBackPressed()
        val web = shadowOf(webView)
        assertTrue(web.lastEvaluatedJavascript.contains("TabStudioAndroidBack"))
        val reply = JSONObject().put("handled", handled).put("section", section).toString()
        web.lastEvaluatedJavascriptCallback.onReceiveValue(JSONObject.quote(reply))
    }

    // J13: the page is asked first; a second unhandled press in the same section exits.
    @Test
    fun backAsksThePageThenExitsOnSecondPress() {
        val activity = launchApp()
        activity.back(handled = true, section = "listen")
        // A press the page handles shows no toast and does not count toward exiting.
        assertNull(ShadowToast.getLatestToast())
        activity.back(handled = false, section = "listen")
        assertEquals("Press Back again to exit", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        // This is the second unhandled press in the same section, so it finishes the activity.
        activity.back(handled = false, section = "listen")
        assertTrue(activity.isFinishing)
    }

    // J13: another section, a touch or the hint running out starts the count again.
    @Test
    fun backExitNeedsTheSameSectionWithinTheHint() {
        val activity = launchApp()
        activity.back(handled = false, section = "listen")
        // A different section restarts the count, so this first search press only shows the hint.
        activity.back(handled = false, section = "search")
        assertFalse(activity.isFinishing)
        // An ACTION_DOWN touch also restarts the count, so the next search press only hints again.
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        activity.back(handled = false, section = "search")
        assertFalse(activity.isFinishing)
        // Advancing the main looper clock by 2.5 s lets the hint lapse, so the press after it
        // counts as a first press.
        idle(2_500)
        activity.back(handled = false, section = "search")
        assertFalse(activity.isFinishing)
    }

    // J14: only the app document loads, www assets are served with the security headers.
    @Test
    fun webContentRulesServeOnlyTheAppDocumentAndAssets() {
        val activity = launchApp()
        val client = shadowOf(activity.webView).webViewClient
        // shouldInterceptRequest serves the app document from the assets with security headers;
        // its Content-Security-Policy starts with default-src 'none'.
        val document = client.shouldInterceptRequest(activity.webView, webRequest("https://appassets.androidplatform.net/assets/www/index.html", true))!!
        assertEquals("text/html", document.mimeType)
        assertTrue(document.responseHeaders["Content-Security-Policy"]!!.startsWith("default-src 'none'; script-src 'self'"))
        assertTrue(document.data.readBytes().decodeToString().contains("app.js"))
        // A foreign host, an asset outside www, and a path climbing out of www with .. each get a
        // 403 response.
        assertEquals(403, client.shouldInterceptRequest(activity.webView, webRequest("https://example.com/", true))!!.statusCode)
        assertEquals(403, client.shouldInterceptRequest(activity.webView, webRequest("https://appassets.androidplatform.net/assets/tab-auto-select.js", false))!!.statusCode)
        assertEquals(403, client.shouldInterceptRequest(activity.webView, webRequest("https://appassets.androidplatform.net/assets/www/../tab-auto-select.js", false))!!.statusCode)
        // A null result lets the WebView load this request itself, so this API host is not
        // blocked.
        assertNull(client.shouldInterceptRequest(activity.webView, webRequest("https://musicbrainz.org/ws/2/", false)))
        // Navigation to the app document stays in the WebView (false). Other https links are
        // consumed (true) and opened through an ACTION_VIEW intent.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, webRequest("https://appassets.androidplatform.net/assets/www/index.html", true)))
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, webRequest("https://example.com/help", true)))
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://example.com/help", opened.dataString)
        // Other pages on the asset host are consumed too, but nothing opens outside the app.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, webRequest("https://appassets.androidplatform.net/other.html", true)))
        assertNull(shadowOf(activity).nextStartedActivity)
        assertTrue(activity.bridge.supportsTransientSearchPreviews() && !activity.bridge.supportsDeviceAudio())
    }

    // J14: the page's file chooser opens a picker; app settings open for this package.
    @Test
    fun fileChooserAndAppSettings() {
        val activity = launchApp()
        // The array starts empty, so a later null proves the first callback was answered.
        var picked: Array<Uri>? = arrayOf()
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("*/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
        }
        val chrome = shadowOf(activity.webView).webChromeClient
        assertTrue(chrome.onShowFileChooser(activity.webView, ValueCallback { picked = it }, params))
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(activity).nextStartedActivityForResult.intent.action)
        // A second request answers the first with null before replacing it.
        var second = false
        chrome.onShowFileChooser(activity.webView, ValueCallback { second = true }, params)
        assertNull(picked)
        // The newer callback is left pending, not answered.
        assertFalse(second)
        activity.bridge.openAppSettings()
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertNotNull(settings.data)
        // The settings intent carries a package: URI for the app's own package.
        assertEquals("package:com.daltezo.tabstudio", settings.dataString)
    }
}
