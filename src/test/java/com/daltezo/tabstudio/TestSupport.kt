package com.daltezo.tabstudio

import android.content.Intent
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

/** Starts MainActivity as the launcher does, with the stand-in hosts up. */
fun launchApp(intent: Intent? = null): MainActivity {
    StubServer.start()
    val context = RuntimeEnvironment.getApplication()
    val launch = intent ?: checkNotNull(context.packageManager.getLaunchIntentForPackage(context.packageName))
    return Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
}

val MainActivity.bridge: MainActivity.NativeBridge
    get() = shadowOf(webView).getJavascriptInterface("TabStudioNative") as MainActivity.NativeBridge

/** Runs the main looper until idle, with `millis` of clock advanced. */
fun idle(millis: Long = 0) {
    val looper = shadowOf(Looper.getMainLooper())
    if (millis > 0) looper.idleFor(java.time.Duration.ofMillis(millis)) else looper.idle()
}

/** Reports the app document as loaded, as the WebView would once the page is ready. */
fun MainActivity.pageFinished() {
    shadowOf(webView).webViewClient.onPageFinished(webView, "https://appassets.androidplatform.net/assets/www/index.html")
}
