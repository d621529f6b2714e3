package com.daltezo.tabstudio

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.DialogInterface
import android.net.Uri
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FloatAudioTrack::class])
class BridgeServicesTest {
    private fun pcm(vararg samples: Float): String {
        val buffer = ByteBuffer.allocate(samples.size * 4).order(ByteOrder.LITTLE_ENDIAN)
        samples.forEach(buffer::putFloat)
        return Base64.getEncoder().encodeToString(buffer.array())
    }

    // J8: the page's float stereo PCM reaches the audio output, clamped, and playback reports its position.
    @Test
    fun guitarProAudioPlaysThePagesSamples() {
        val bridge = launchApp().bridge
        assertTrue(bridge.guitarProAudioStart("song", 48_000))
        val chunk = pcm(*FloatArray(8_192) { if (it % 2 == 0) 0.25f else -0.25f })
        repeat(3) { assertTrue(bridge.guitarProAudioWrite("song", chunk)) }
        assertTrue(bridge.guitarProAudioWrite("song", pcm(1.5f, Float.NaN, -2f, 0.5f)))
        waitFor { JSONObject(bridge.guitarProAudioPosition("song")).getLong("writtenFrames") == 12_290L }
        assertArrayEquals(floatArrayOf(1f, 0f, -1f, 0.5f), FloatAudioTrack.last, 0f)
        val position = JSONObject(bridge.guitarProAudioPosition("song"))
        assertTrue(position.getBoolean("active"))
        assertEquals(12_290L, position.getLong("frames"))
        bridge.guitarProAudioStop("other")
        assertTrue(JSONObject(bridge.guitarProAudioPosition("song")).getBoolean("active"))
        bridge.guitarProAudioStop("song")
        assertEquals("""{"active":false,"frames":0}""", bridge.guitarProAudioPosition("song"))
    }

    // J8: wrong rates, ids and buffers are refused.
    @Test
    fun guitarProAudioRefusesBadInput() {
        val bridge = launchApp().bridge
        assertFalse(bridge.guitarProAudioStart("song", 22_050))
        assertFalse(bridge.guitarProAudioStart("", 44_100))
        assertTrue(bridge.guitarProAudioStart("song", 44_100))
        assertFalse(bridge.guitarProAudioWrite("other", pcm(0f, 0f)))
        assertFalse(bridge.guitarProAudioWrite("song", Base64.getEncoder().encodeToString(ByteArray(12))))
        assertFalse(bridge.guitarProAudioWrite("song", pcm(*FloatArray(8_194))))
        assertFalse(bridge.guitarProAudioWrite("song", "not base64!"))
        assertEquals(0, PcmSamples.decodeInto(ByteArray(8), FloatArray(1)))
    }

    private fun install(activity: MainActivity, packageName: String, label: String, filter: IntentFilter) {
        val application = ApplicationInfo().also { it.packageName = packageName; it.enabled = true }
        val component = ActivityInfo().also {
            it.packageName = packageName; it.name = "$packageName.Main"; it.exported = true; it.enabled = true
            it.applicationInfo = application; it.nonLocalizedLabel = label
        }
        val manager = shadowOf(activity.packageManager)
        manager.installPackage(PackageInfo().also { it.packageName = packageName; it.applicationInfo = application })
        manager.addOrUpdateActivity(component)
        manager.addIntentFilterForActivity(ComponentName(packageName, component.name), filter)
    }

    private fun view(vararg schemes: String) = IntentFilter(Intent.ACTION_VIEW).apply {
        addCategory(Intent.CATEGORY_DEFAULT); addCategory(Intent.CATEGORY_BROWSABLE); schemes.forEach(::addDataScheme)
    }

    // J9: a music link asks first, then opens its app with the app's own link form.
    @Test
    fun musicLinkOpensTheSpotifyAppAfterAsking() {
        val activity = launchApp()
        install(activity, "com.spotify.music", "Spotify", view("spotify"))
        activity.bridge.prepareMusicLinks()
        assertFalse(activity.bridge.openMusicLink("https://open.spotify.example/track/0123456789abcdefABCDEF"))
        assertTrue(activity.bridge.openMusicLink("https://open.spotify.com/track/0123456789abcdefABCDEF"))
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Open in Spotify", shadowOf(dialog).title)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals("spotify:track:0123456789abcdefABCDEF", opened.dataString)
        assertEquals("com.spotify.music", opened.`package`)
    }

    // J9: without the app the link goes to a browser; with no browser either, the unavailable message shows.
    @Test
    fun musicLinkFallsBackToTheBrowserThenToTheMessage() {
        val activity = launchApp()
        assertTrue(activity.bridge.openMusicLink("https://www.youtube.com/watch?v=harbourlight"))
        assertEquals(activity.getString(R.string.music_link_unavailable), ShadowToast.getTextOfLatestToast())
        install(activity, "org.example.browser", "Browser", view("https"))
        val next = launchApp()
        assertTrue(next.bridge.openMusicLink("https://www.youtube.com/watch?v=harbourlight"))
        val opened = shadowOf(next).nextStartedActivity
        assertEquals("org.example.browser", opened.`package`)
        assertEquals(Uri.parse("https://www.youtube.com/watch?v=harbourlight"), opened.data)
        assertEquals("spotify:search:daft%20punk", MusicLinkPolicy.spotifyAppURL("https://open.spotify.com/search/daft%20punk"))
        assertNull(MusicLinkPolicy.spotifyAppURL("https://open.spotify.com/show/0123456789abcdefABCDEF"))
    }

    private fun accountReply(activity: MainActivity) =
        shadowOf(activity.webView).lastEvaluatedJavascript.takeIf { it.contains("TabStudioAccountResponse(") }

    // J11: an account request goes to the account host and its answer comes back to the page.
    @Test
    fun accountRequestAnswersThePage() {
        val activity = launchApp()
        activity.bridge.accountRequest("a1", "/api/auth/session", """{"email":"ann@example.com"}""")
        waitFor { accountReply(activity) != null }
        val reply = accountReply(activity)!!
        assertTrue(reply.startsWith("""window.TabStudioAccountResponse && window.TabStudioAccountResponse("a1",200,"""))
        assertTrue(reply.contains("session"))
        assertTrue(reply.contains("ann@example.com"))
        assertEquals(400, AccountClient(activity).request("@elsewhere.example/", "{}").status)
    }

    // J11: a ninth request while eight are running is told to retry; only the two sign-in hosts open.
    @Test
    fun accountRequestsAreLimitedAndSignInHostsChecked() {
        val activity = launchApp()
        repeat(8) { activity.bridge.accountRequest("slow$it", "/api/auth/session", """{"delayMs":1500}""") }
        activity.bridge.accountRequest("ninth", "/api/auth/session", "{}")
        waitFor { accountReply(activity) != null }
        assertTrue(accountReply(activity)!!.contains("""("ninth",503,"""))
        activity.bridge.openAccountProvider("https://accounts.google.com.example/o/oauth2/auth")
        activity.bridge.openAccountProvider("http://accounts.google.com/o/oauth2/auth")
        assertNull(shadowOf(activity).nextStartedActivity)
        activity.bridge.openAccountProvider("https://appleid.apple.com/auth/authorize")
        assertEquals("https://appleid.apple.com/auth/authorize", shadowOf(activity).nextStartedActivity.dataString)
    }

    private fun fetch(activity: MainActivity, path: String, method: String = "GET") =
        shadowOf(activity.webView).webViewClient.shouldInterceptRequest(
            activity.webView,
            webRequest("https://appassets.androidplatform.net/assets/www/$path", false, method),
        )!!

    // J12: song metadata comes from the search host, cleaned, and covers come through checked redirects.
    @Test
    fun searchPreviewsServeMetadataAndCovers() {
        val activity = launchApp()
        val metadata = fetch(activity, "search-metadata?q=harbour%20lights")
        assertEquals(200, metadata.statusCode)
        val results = JSONObject(metadata.data.readBytes().decodeToString()).getJSONArray("results")
        assertEquals(2, results.length())
        val first = results.getJSONObject(0)
        assertEquals("Harbour Lights", first.getString("trackName"))
        assertEquals("1000", first.getString("trackId"))
        assertFalse(first.has("previewUrl"))
        val cover = fetch(activity, "search-preview?url=" + Uri.encode(first.getString("artworkUrl100")))
        assertEquals(200, cover.statusCode)
        assertEquals("image/png", cover.mimeType)
        val archived = fetch(activity, "search-preview?url=" + Uri.encode("https://coverartarchive.org/release/12345678-aaaa-bbbb-cccc-1234567890ab/front-250"))
        assertEquals(200, archived.statusCode)
        assertEquals("image/png", archived.mimeType)
    }

    // J12: bad queries, foreign hosts, endless redirects and non-images are refused.
    @Test
    fun searchPreviewsRefuseWhatThePolicyDoesNot() {
        val activity = launchApp()
        assertEquals(400, fetch(activity, "search-metadata?q=h").statusCode)
        assertEquals(400, fetch(activity, "search-metadata?q=harbour&q=lights").statusCode)
        assertEquals(429, fetch(activity, "search-metadata?q=harbour", "POST").statusCode)
        assertEquals(400, fetch(activity, "search-preview?url=" + Uri.encode("https://example.com/image/thumb/a/100x100bb.png")).statusCode)
        assertEquals(502, fetch(activity, "search-preview?url=" + Uri.encode("https://coverartarchive.org/release/00000000-0000-0000-0000-000000000000/front-250")).statusCode)
        assertEquals(415, fetch(activity, "search-preview?url=" + Uri.encode("https://is1-ssl.mzstatic.com/image/thumb/Text/x/100x100bb.png")).statusCode)
    }
}
