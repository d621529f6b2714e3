package com.daltezo.tabstudio

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppLaunchTest {
    // J1: the launcher intent opens the app document with the bridge registered.
    @Test
    fun launcherOpensTheAppPageWithTheBridge() {
        val activity = launchApp()
        val web = shadowOf(activity.webView)
        println("MainActivity WebView loaded ${web.lastLoadedUrl}")
        println("MainActivity bridge TabStudioNative: ${web.getJavascriptInterface("TabStudioNative")?.javaClass?.name}")
        assertEquals("https://appassets.androidplatform.net/assets/www/index.html", web.lastLoadedUrl)
        assertTrue(activity.bridge.isAvailable())
    }
}
