package com.daltezo.tabstudio

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppLaunchTest {
    @Test
    fun launcherOpensTheAppPageWithTheBridge() {
        val context = RuntimeEnvironment.getApplication()
        val launch = checkNotNull(context.packageManager.getLaunchIntentForPackage(context.packageName))
        assertEquals(Intent.ACTION_MAIN, launch.action)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        val web = shadowOf(activity.webView)
        println("MainActivity WebView loaded ${web.lastLoadedUrl}")
        println("MainActivity bridge TabStudioNative: ${web.getJavascriptInterface("TabStudioNative")?.javaClass?.name}")
        assertEquals("https://appassets.androidplatform.net/assets/www/index.html", web.lastLoadedUrl)
        assertNotNull(web.getJavascriptInterface("TabStudioNative"))
    }
}
