/*
 * Tests the tab download flow on the native side. It covers the automatic hidden-browser search,
 * the manual provider chooser, the message rules of a file transfer, and the page scripts run in
 * the Chromium helper. Private state of MainActivity and TabDownloadBrowser is reached by
 * reflection, and the sheet's views are found by their position under the dialog's content view.
 * Robolectric's WebView has no message channel, so transfer sets a new TabDownloadTransfer on the
 * browser and feeds each JSON message to completeOpenSiteDownload, collecting the replies.
 * download turns a served file into the begin, chunk and end messages the page script sends.
 * Results are read from the bridge's pending file and from the last status event evaluated in the
 * app page.
 */
package com.daltezo.tabstudio

import android.widget.LinearLayout
import android.widget.TextView
import android.webkit.WebView
import androidx.webkit.JavaScriptReplyProxy
import java.io.File
import java.util.Base64
import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class TabDownloadTest {
    /**
     * Kotlin keeps a by lazy property in a field with a $delegate suffix. Reading that field and
     * taking its value returns the browser, creating it if needed, and fails if the property stops
     * being a lazy delegate.
     */
    private val MainActivity.tabDownloads: TabDownloadBrowser
        get() = (MainActivity::class.java.getDeclaredField("tabDownloads\$delegate")
            .apply { isAccessible = true }.get(this) as Lazy<*>).value as TabDownloadBrowser

    /**
     * The cast is unchecked. The field holds the browsers an automatic search starts; the tests
     * take two from it and expect it to be empty once a file is delivered.
     */
    @Suppress("UNCHECKED_CAST")
    private val TabDownloadBrowser.attempts: List<TabDownloadBrowser>
        get() = TabDownloadBrowser::class.java.getDeclaredField("attempts").apply { isAccessible = true }.get(this) as List<TabDownloadBrowser>

    /**
     * These getters depend on the layout order: the content view's first child is the root, its
     * child 1 is the WebView, and the first child of child 0 is the status text. Reordering the
     * sheet layout breaks all three.
     */
    private val TabDownloadBrowser.root get() = dialog!!.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as LinearLayout
    private val TabDownloadBrowser.web get() = root.getChildAt(1) as WebView
    private val TabDownloadBrowser.status get() = (root.getChildAt(0) as LinearLayout).getChildAt(0) as TextView

    /** Replies the native side posts back to the page's transfer script. */
    private class Replies : JavaScriptReplyProxy() {
        val messages = mutableListOf<JSONObject>()
        /**
         * Each posted string is parsed as JSON so tests can read its sequence, cancel and other
         * fields. A byte message fails the test.
         */
        override fun postMessage(message: String) { messages += JSONObject(message) }
        override fun postMessage(message: ByteArray) = throw UnsupportedOperationException()
    }

    /**
     * Plays the page's message channel (Robolectric's WebView has none): starts a transfer of `url`
     * on `browser` and hands each message to completeOpenSiteDownload as the listener does.
     */
    private fun transfer(browser: TabDownloadBrowser, provider: TabDownloadPolicy.Provider, url: String, vararg messages: JSONObject): Replies {
        // The token is a random UUID, and the origin is the provider's https host. The target is a
        // fresh randomly named file under tab-downloads in the cache directory, so transfers in
        // one test never share a file.
        val active = TabDownloadTransfer(UUID.randomUUID().toString(), "https://${provider.host}", File(browser.activity.cacheDir, "tab-downloads/${UUID.randomUUID()}"), "local")
        // Setting transfer and activeUrl makes this transfer the browser's current one before any
        // message arrives.
        browser.transfer = active
        browser.activeUrl = url
        val replies = Replies()
        val sheet = browser.dialog!!
        val web = browser.web
        val status = browser.status
        // Each message gets the active token and runs in its own runBlocking, so its suspend work
        // finishes before the next message. New Ref holders are passed on every call, so no flag,
        // counter or job carries over from one message to the next.
        for (message in messages) runBlocking {
            completeOpenSiteDownload(browser, active, replies, message.put("token", active.token), provider, browser.automatic, sheet, Ref.BooleanRef(), Ref.IntRef(), Ref.ObjectRef<Job?>(), web, status)
        }
        return replies
    }

    private fun message(type: String, sequence: Int) = JSONObject().put("type", type).put("sequence", sequence)

    /** The messages the transfer script sends for the bytes the site serves at `url`. */
    private fun download(url: String): Array<JSONObject> {
        // Fetches the served file synchronously and puts all its bytes in one chunk. The chunk
        // sits between a begin carrying the length and Content-Disposition and an end, with
        // sequences 0, 1 and 2. The body!! call throws if the response has no body.
        val response = OkHttpClient().newCall(Request.Builder().url(url).build()).execute()
        val bytes = response.body!!.bytes()
        return arrayOf(
            message("begin", 0).put("length", bytes.size).put("disposition", response.header("Content-Disposition")),
            message("chunk", 1).put("data", Base64.getEncoder().encodeToString(bytes)),
            message("end", 2),
        )
    }

    /**
     * Status reaches the app page as an evaluated event script. The JSON between {detail: and the
     * closing })); is parsed. If the last script has no detail, substringAfter returns an empty
     * string and JSONObject throws.
     */
    private fun MainActivity.lastStatus() =
        shadowOf(webView).lastEvaluatedJavascript.substringAfter("{detail:", "").removeSuffix("}));").let(::JSONObject)

    // J5: the hidden browsers search, pick the tab and its download, and the file reaches the page.
    @Test
    fun automaticDownloadFindsTheTabAndDeliversTheFile() {
        val activity = launchApp()
        // The app document is reported loaded before the download starts, and the status
        // assertions read scripts evaluated into that page.
        activity.pageFinished()
        val id = UUID.randomUUID().toString()
        assertTrue(activity.bridge.downloadTabAutomatically("Harbour Lights", "The Made-Up Band", "local", id))
        assertEquals("searching", activity.lastStatus().getString("state"))
        // The first hidden browser loads its provider's search URL, with the title's space encoded
        // as +.
        val worker = activity.tabDownloads.attempts.first()
        val web = worker.web
        val search = "https://guitarprotabs.org/search?q=Harbour+Lights"
        assertEquals(search, shadowOf(web).lastLoadedUrl)
        val client = shadowOf(web).webViewClient
        // Finishing the search page runs the selection script with the query and waitForResults
        // true. The script's callback answer decides the next load.
        client.onPageFinished(web, search)
        val script = shadowOf(web).lastEvaluatedJavascript
        assertTrue(script.contains("\"query\":\"Harbour Lights\"") && script.contains("\"waitForResults\":true"))
        val tab = "https://guitarprotabs.org/tabs/the-made-up-band/harbour-lights"
        // A navigate answer loads the tab page. A download answer on that page then starts a
        // transfer, which transfer plays below.
        shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue("""{"kind":"navigate","url":"$tab"}""")
        assertEquals(tab, shadowOf(web).lastLoadedUrl)
        client.onPageStarted(web, tab, null)
        client.onPageFinished(web, tab)
        shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue("""{"kind":"download","url":"$tab/download"}""")
        val replies = transfer(worker, TabDownloadPolicy.Provider.GUITAR_PRO_TABS, "$tab/download", *download("$tab/download"))
        // There is one reply per message, and each reply echoes its sequence.
        assertEquals(listOf(0, 1, 2), replies.messages.map { it.getInt("sequence") })
        val file = JSONObject(activity.bridge.pendingGuitarProFile())
        assertEquals("harbour-lights.gp5", file.getString("name"))
        assertEquals("guitarprotabs.org", file.getString("source"))
        // The delivered file carries the request id given at the start and the provider host as
        // its source.
        assertEquals(id, file.getString("requestId"))
        // After delivery, the attempts list is emptied.
        assertTrue(activity.tabDownloads.attempts.isEmpty())
    }

    // J5: a source that leaves its host, runs past six pages or gives no match fails; all failing is reported.
    @Test
    fun automaticSourcesFailOnForeignHostsAndThePageLimit() {
        val activity = launchApp()
        activity.pageFinished()
        val id = UUID.randomUUID().toString()
        activity.bridge.downloadTabAutomatically("Harbour Lights", "", "local", id)
        // Two attempts are destructured from the list, and each is driven separately below.
        val (first, second) = activity.tabDownloads.attempts
        val client = shadowOf(first.web).webViewClient
        val firstStatus = first.status
        val secondStatus = second.status
        // A navigation to a foreign host is consumed by the client (true).
        assertTrue(client.shouldOverrideUrlLoading(first.web, webRequest("https://example.com/", true)))
        // Seven finished loads on the search host run past the six-page limit and set the limit
        // status.
        for (page in 1..7) {
            val url = "https://guitarprotabs.org/search?q=page$page"
            first.web.loadUrl(url)
            client.onPageFinished(first.web, url)
        }
        assertEquals("Search limit reached.", firstStatus.text)
        val search = shadowOf(second.web).lastLoadedUrl
        shadowOf(second.web).webViewClient.onPageFinished(second.web, search)
        // The second source's script answers with a tab path that does not match the song, which
        // ends that source with no match.
        shadowOf(second.web).lastEvaluatedJavascriptCallback.onReceiveValue("""{"kind":"navigate","url":"https://guitarprotabs.org/tabs/a/b"}""")
        assertEquals("No matching tab found.", secondStatus.text)
        // With both sources failed, the app page receives a failed state with the no-file message.
        assertEquals("failed", activity.lastStatus().getString("state"))
        assertTrue(activity.lastStatus().getString("message").startsWith("No downloadable Guitar Pro file was found"))
    }

    // J6: the chooser lists the providers and opens the chosen one's search in a visible browser.
    @Test
    fun manualDownloadOpensTheChosenProvidersSearch() {
        val activity = launchApp()
        assertTrue(activity.bridge.openTabDownloads("Harbour Lights", "local"))
        val chooser = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(listOf("Guitar Pro Tabs", "GProTab.net"), shadowOf(chooser).items.map(CharSequence::toString))
        // Item 1 is the second provider, and its search URL adds type=song to the query.
        shadowOf(chooser).clickOnItem(1)
        val browser = activity.tabDownloads
        assertTrue(browser.dialog!!.isShowing)
        assertEquals("https://gprotab.net/en/search?type=song&q=Harbour+Lights", shadowOf(browser.web).lastLoadedUrl)
        val tab = "https://gprotab.net/en/tabs/the-made-up-band/harbour-lights?download"
        // A download link in the visible browser is consumed by the client and leads to a
        // transfer, played here by transfer.
        assertTrue(shadowOf(browser.web).webViewClient.shouldOverrideUrlLoading(browser.web, webRequest(tab, true)))
        val replies = transfer(browser, TabDownloadPolicy.Provider.GPROTAB, tab, *download(tab))
        assertEquals(3, replies.messages.size)
        assertEquals("harbour-lights.gp5", JSONObject(activity.bridge.pendingGuitarProFile()).getString("name"))
    }

    // The transfer rules: message order, chunk size, a page in place of a score, a stale transfer.
    @Test
    fun transferMessagesFollowTheRules() {
        val activity = launchApp()
        assertTrue(activity.bridge.openTabDownloadSite("GUITAR_PRO_TABS", "Harbour Lights", "local"))
        val browser = activity.tabDownloads
        val url = "https://guitarprotabs.org/tabs/the-made-up-band/harbour-lights/download"
        val provider = TabDownloadPolicy.Provider.GUITAR_PRO_TABS
        // This begin, with length -1 and a song.gp5 disposition, is reused in the cases below; the
        // first case sends no begin at all.
        val begin = message("begin", 0).put("length", -1).put("disposition", "attachment; filename=\"song.gp5\"")
        // A chunk that arrives without a begin is answered with cancel and an order error.
        assertTrue(transfer(browser, provider, url, message("chunk", 1)).messages.single().getBoolean("cancel"))
        assertEquals("Invalid download message order.", browser.status.text)
        // One chunk of 32 KiB plus one byte (32,769 bytes) is refused with the size message.
        transfer(browser, provider, url, begin, message("chunk", 1).put("data", Base64.getEncoder().encodeToString(ByteArray(32 * 1024 + 1))))
        assertEquals("Choose a file smaller than 12 MB.", browser.status.text)
        val page = Base64.getEncoder().encodeToString("<!doctype html><p>Not found</p>".toByteArray())
        // Content that starts with an HTML doctype is refused as a page once the end arrives.
        transfer(browser, provider, url, begin, message("chunk", 1).put("data", page), message("end", 2))
        assertEquals("The site returned a page, not a Guitar Pro file. Try another version.", browser.status.text)
        val stale = transfer(browser, provider, url, begin)
        browser.transfer = null
        assertTrue(transfer(browser, provider, url).messages.isEmpty())
        // The lone begin of the earlier transfer drew exactly one reply.
        assertEquals(1, stale.messages.size)
        // An error message with code http and status 403 shows the refusal text with that status
        // number.
        assertEquals(message("error", 0).put("code", "http").put("status", 403).let { transfer(browser, provider, url, it); browser.status.text },
            "The site refused the download (HTTP 403). Open the tab and try again.")
        // After all these failures, the sheet is still open.
        assertTrue(browser.dialog!!.isShowing)
    }

    // The page script picks the tab that matches the song on each provider, then its download link.
    @Test
    fun autoSelectScriptPicksTheMatchingTabInChromium() {
        // startDevice brings the served hosts up without launching the app.
        startDevice()
        val script = Chromium.asset("tab-auto-select.js")
        Chromium().use { browser ->
            for (provider in TabDownloadPolicy.Provider.entries) {
                // The script reads this context: origin, provider name, query and artist,
                // searchFallback on, no expected page, nothing visited, and no waiting for
                // results.
                val context = JSONObject().put("origin", "https://${provider.host}").put("provider", provider.name)
                    .put("query", "Harbour Lights").put("artist", "The Made-Up Band").put("searchFallback", true)
                    .put("expectedPage", JSONObject.NULL).put("visited", org.json.JSONArray()).put("waitForResults", false)
                // Calls the script with the context on the current page and parses the decision it
                // returns as JSON.
                fun decide() = JSONObject(browser.evaluate("JSON.stringify($script($context))") as String)
                browser.open("https://${provider.host}/")
                // On the provider's home page, the decision's URL is the search URL built by
                // TabDownloadPolicy.search.
                assertEquals(TabDownloadPolicy.search("Harbour Lights", provider), decide().getString("url"))
                browser.open(TabDownloadPolicy.search("Harbour Lights", provider))
                val tab = decide()
                assertEquals("navigate", tab.getString("kind"))
                assertTrue(tab.getString("url").endsWith("/the-made-up-band/harbour-lights"))
                browser.open(tab.getString("url"))
                val download = decide()
                assertEquals("download", download.getString("kind"))
                assertTrue(TabDownloadPolicy.isDownload(download.getString("url")))
                // The results page for an unknown song yields kind none.
                browser.open(TabDownloadPolicy.search("Unknown Song", provider))
                assertEquals("none", decide().getString("kind"))
            }
        }
    }

    // The transfer script fetches the file in the page and sends it in messages the native side takes,
    // a tab of 100,000 bytes included.
    @Test
    fun transferScriptSendsTheFileTheNativeSideAccepts() {
        val activity = launchApp()
        activity.bridge.openTabDownloadSite("GUITAR_PRO_TABS", "Harbour Lights", "local")
        val tab = "https://guitarprotabs.org/tabs/nobody-real/paper-comets"
        val messages = Chromium().use { browser ->
            browser.open(tab)
            // Stands in for the native listener: records each message and replies as it would, and like it
            // drops a message over 46,000 characters. The site's file is padded to 100,000 bytes.
            browser.evaluate(
                """window.sent = []; window.SongunoTabTransfer = { postMessage(text) { if (text.length > 46000) return;
                   const m = JSON.parse(text); sent.push(m);
                   setTimeout(() => this.onmessage({ data: JSON.stringify({ token: m.token, sequence: m.sequence }) })); } };
                   const fetched = window.fetch; window.fetch = async (url, init) => { const response = await fetched(url, init);
                   const bytes = new Uint8Array(100000); bytes.set(new Uint8Array(await response.arrayBuffer()));
                   return new Response(bytes, { headers: response.headers }); };""",
            )
            // The maximum is 12 MiB, which is 12,582,912 bytes, the limit named in the size
            // message.
            val job = JSONObject().put("token", "t").put("url", "$tab/download").put("origin", "https://guitarprotabs.org").put("maximum", 12 * 1024 * 1024)
            browser.evaluate("${Chromium.asset("tab-download-transfer.js")}($job)")
            // Runs main-looper tasks until an end or error is recorded, for up to 20 s.
            waitFor { browser.evaluate("sent.some((m) => m.type === 'end' || m.type === 'error')") == true }
            org.json.JSONArray(browser.evaluate("JSON.stringify(sent)") as String)
        }
        // Four chunks is what 100,000 bytes need at up to 32 KiB each (3 × 32,768 + 1,696). A
        // 32,768-byte chunk becomes 43,692 base64 characters, which is under the 46,000-character
        // limit.
        assertEquals(listOf("begin") + List(4) { "chunk" } + "end", (0 until messages.length()).map { messages.getJSONObject(it).getString("type") })
        val replies = transfer(activity.tabDownloads, TabDownloadPolicy.Provider.GUITAR_PRO_TABS, "$tab/download",
            *Array(messages.length()) { messages.getJSONObject(it) })
        // Six messages get six replies, and the file is delivered under the name taken from this
        // tab.
        assertEquals(6, replies.messages.size)
        assertEquals("paper-comets.gp5", JSONObject(activity.bridge.pendingGuitarProFile()).getString("name"))
    }
}
