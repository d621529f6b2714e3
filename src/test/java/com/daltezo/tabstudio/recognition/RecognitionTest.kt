package com.daltezo.tabstudio.recognition

import android.Manifest
import android.content.pm.PackageManager
import com.daltezo.tabstudio.MainActivity
import com.daltezo.tabstudio.bridge
import com.daltezo.tabstudio.hearTone
import com.daltezo.tabstudio.launchApp
import com.daltezo.tabstudio.pageFinished
import com.daltezo.tabstudio.releaseRecognition
import com.daltezo.tabstudio.waitFor
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class RecognitionTest {
    private lateinit var page: Page

    @After
    fun stop() {
        // A capture left running would hold the recognition lock for the next test.
        if (::page.isInitialized) page.activity.bridge.stopRecognition()
        releaseRecognition()
        ShadowAudioRecord.clearSource()
    }

    /** The page's view of recognition: every event passed to TabStudioNativeRecognition. */
    private class Page(val activity: MainActivity) {
        val events = mutableListOf<JSONObject>()
        private var seen: String? = null

        fun record() {
            val script = shadowOf(activity.webView).lastEvaluatedJavascript
            if (script === seen) return
            seen = script
            val argument = script?.substringAfter("window.TabStudioNativeRecognition(", "")?.removeSuffix(");")
            if (!argument.isNullOrEmpty()) events += JSONObject(JSONTokener(argument).nextValue() as String)
        }

        fun until(status: String): JSONObject {
            waitFor { record(); events.any { it.getString("status") == status } }
            return events.first { it.getString("status") == status }
        }

        val statuses get() = events.map { it.getString("status") }.filter { it != "level" }
    }

    private fun start(hz: Double, pauseMs: Long = 0): Page {
        val activity = launchApp()
        activity.pageFinished()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        hearTone(hz, pauseMs)
        activity.bridge.startRecognition("microphone")
        return Page(activity).also { page = it }
    }

    // J2: a catalog song heard by the microphone comes back to the page as a match.
    @Test
    fun microphoneRecognitionMatchesTheSongHeard() {
        val page = start(440.0)
        val song = page.until("match").getJSONObject("song")
        assertEquals("Harbour Lights", song.getString("title"))
        assertEquals("The Made-Up Band", song.getString("artist"))
        assertEquals(listOf("preparing", "listening"), page.statuses.take(2))
        assertEquals("match", page.statuses.last())
        assertTrue(page.events.any { it.getString("status") == "level" && it.getDouble("audioLevel") > 0.3 })
    }

    // J2: audio that fits no catalog song ends in no_match after the whole capture.
    @Test
    fun unknownAudioEndsWithoutAMatch() {
        val page = start(1_000.0)
        page.until("no_match")
        assertTrue("analyzing" in page.statuses)
        assertFalse("match" in page.statuses)
    }

    // Silence is reported as no audio rather than sent for matching.
    @Test
    fun silenceIsReportedAsNoAudio() {
        val page = start(0.0)
        assertTrue(page.until("no_match").getString("message").startsWith("No audio was received."))
    }

    // A token the catalog refuses is dropped, and the next recognition fetches a new one.
    @Test
    fun unauthorizedTokenIsFetchedAnew() {
        synchronized(StubServer.tokens) { StubServer.tokens.addLast("") }
        val page = start(660.0)
        assertEquals("ShazamKit error: UNAUTHORIZED", page.until("error").getString("message"))
        val fetched = StubServer.tokenRequests.get()
        page.events.clear()
        page.activity.bridge.startRecognition("microphone")
        assertEquals("Paper Comets", page.until("match").getJSONObject("song").getString("title"))
        assertEquals(fetched + 1, StubServer.tokenRequests.get())
    }

    // Stop mid-capture tells the page and no later result arrives.
    @Test
    fun stopMidCaptureEndsTheRecognition() {
        val page = start(440.0, pauseMs = 20)
        page.until("listening")
        page.activity.bridge.stopRecognition()
        page.until("stopped")
        Thread.sleep(300)
        waitFor { page.record(); true }
        assertEquals(listOf("preparing", "listening", "stopped"), page.statuses)
    }

    // Without the permission the system is asked once; a denial becomes an error event.
    @Test
    fun deniedPermissionBecomesAnErrorEvent() {
        val activity = launchApp()
        activity.pageFinished()
        activity.bridge.startRecognition("microphone")
        activity.bridge.startRecognition("microphone")
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), request.requestedPermissions.toList())
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        val page = Page(activity)
        assertEquals("Audio recording permission was denied.", page.until("error").getString("message"))
    }
}
