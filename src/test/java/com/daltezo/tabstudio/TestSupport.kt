package com.daltezo.tabstudio

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.webkit.WebResourceRequest
import com.daltezo.tabstudio.recognition.RecognitionCoordinator
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.android.asCoroutineDispatcher
import kotlinx.coroutines.test.setMain
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowNetworkCapabilities
import kotlin.math.PI
import kotlin.math.sin
import stubs.StubServer

/**
 * Brings the stand-in hosts and the network up, and binds Dispatchers.Main to this test's main looper (it would
 * otherwise keep the looper of the first test run in this JVM).
 */
@OptIn(ExperimentalCoroutinesApi::class)
fun startDevice() {
    StubServer.start()
    // The device is online.
    val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
    val capabilities = ShadowNetworkCapabilities.newInstance()
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    Dispatchers.setMain(Handler(Looper.getMainLooper()).asCoroutineDispatcher("main"))
}

/** Starts MainActivity as the launcher does, with the stand-in hosts up. */
fun launchApp(intent: Intent? = null): MainActivity = launchController(intent).get()

fun launchController(intent: Intent? = null): ActivityController<MainActivity> {
    startDevice()
    val context = RuntimeEnvironment.getApplication()
    val launch = intent ?: checkNotNull(context.packageManager.getLaunchIntentForPackage(context.packageName))
    return Robolectric.buildActivity(MainActivity::class.java, launch).setup()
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

/** The microphone hears a steady tone of `hz` (0 for silence); `pauseMs` slows each read down. */
fun hearTone(hz: Double, pauseMs: Long = 0) {
    var position = 0L
    ShadowAudioRecord.setSourceProvider {
        object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                if (pauseMs > 0) Thread.sleep(pauseMs)
                for (index in 0 until sizeInBytes / 2) {
                    val sample = (sin(2 * PI * hz * position++ / 48_000) * 12_000).toInt()
                    audioData[offsetInBytes + index * 2] = sample.toByte()
                    audioData[offsetInBytes + index * 2 + 1] = (sample shr 8).toByte()
                }
                return sizeInBytes / 2 * 2
            }
        }
    }
}

/** Runs main-looper tasks until `done` holds, up to 20 s of real time. */
fun waitFor(done: () -> Boolean) {
    val looper = shadowOf(Looper.getMainLooper())
    val deadline = System.currentTimeMillis() + 20_000
    while (!done()) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        if (!looper.isIdle) looper.runOneTask() else Thread.sleep(5)
    }
}

/**
 * Lets a finished capture's last steps run on the main looper, so the recognition lock is free for
 * the next test (the looper of a real app keeps running).
 */
@OptIn(DelicateCoroutinesApi::class)
fun releaseRecognition() {
    val free = GlobalScope.async(Dispatchers.IO) { RecognitionCoordinator.exclusively {} }
    waitFor { free.isCompleted }
}

/** A request as the WebView hands it to its client. */
fun webRequest(url: String, mainFrame: Boolean, method: String = "GET") = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = mainFrame
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = method
    override fun getRequestHeaders() = emptyMap<String, String>()
}
