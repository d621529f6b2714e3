/*
 * Lets the user fetch a Guitar Pro file from supported tab sources in a WebView, either by picking
 * one source from a dialog or by an automatic search that runs one hidden browser per provider. An
 * instance built without a single provider coordinates: it creates one worker instance per
 * provider, merges their status reports and passes the first finished file to complete. Each
 * browser loads the provider's search page. When the page offers a download, an asset script
 * fetches the file inside the page and posts it back, tagged with a random token, to a web message
 * listener. Shared boxes (closed, epoch, pageProbe) tie page callbacks, timers and disposal
 * together, so delayed work can tell that its page or browser is gone.
 */
package com.daltezo.tabstudio

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.Color
import android.util.Base64
import android.webkit.CookieManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import java.io.File
import java.net.URI
import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * A null singleProvider makes this instance a coordinator that cleans the cache directory and fans
 * out to workers. A non-null one makes it a worker that opens only that provider, in a hidden
 * browser, once an automatic request is set. statusEvent receives id, owner, a status word and a
 * message.
 */
class TabDownloadBrowser(
    val activity: Activity,
    val scope: CoroutineScope,
    private val statusEvent: (String, String, String, String) -> Unit = { _, _, _, _ -> },
    private val createBrowser: () -> WebView = { WebView(activity) },
    private val singleProvider: TabDownloadPolicy.Provider? = null,
    val complete: (IncomingGuitarProFiles.Prepared) -> Unit,
) {
    // Identifies one automatic request. It is compared by reference (===), so a later request with
    // equal fields still counts as different.
    data class Automatic(
        val query: String,
        val artist: String,
        val owner: String,
        val id: String,
    )

    // Workers of the coordinator's current automatic request; emptied whenever that request
    // succeeds, fails as a whole or is closed.
    private val attempts = mutableListOf<TabDownloadBrowser>()
    // Cleanup runs only when singleProvider is null. Workers always get a provider, so creating
    // them never deletes files.
    private val directory = File(activity.cacheDir, "tab-downloads").apply {
        mkdirs()
        // Remove transfer files left behind by an earlier run.
        if (singleProvider == null) {
            // Only names in the 36-character lowercase UUID form used for transfer files at
            // openSite are deleted; other cache files stay.
            listFiles()?.filter { file ->
                file.isFile && file.name.matches(Regex("[a-f0-9-]{36}"))
            }?.forEach(File::delete)
        }
    }
    // The single open selector or browser dialog. While it is set, open, openSite and
    // downloadAutomatically refuse to start.
    var dialog: Dialog? = null
    // The running automatic request. Callbacks compare their captured request with it by reference
    // and do nothing once it is cleared or replaced.
    var automatic: Automatic? = null
    // The active transfer. startDownload ignores new downloads while it is set, so each instance
    // has at most one.
    var transfer: TabDownloadTransfer? = null
    private var job: Job? = null
    var timeout: Job? = null
    // URL, disposition and MIME type of the active download. receiveTransfer checks the payload
    // URL against them and falls back to them when the payload lacks headers.
    var activeUrl = ""
    var activeDisposition = ""
    var activeMime = ""
    var receiving = false
    // The 25-second search timer of a hidden browser; cancelled as soon as a download starts.
    var automaticTimeout: Job? = null
    // Disposes a hidden browser whose dialog was never shown, so close() can end it without a
    // dismiss.
    private var closeAutomaticBrowser: (() -> Unit)? = null

    // Starts one hidden search per provider; the first completed download closes the others.
    fun downloadAutomatically(query: String, artist: String, owner: String, id: String) {
        if (dialog != null || automatic != null) {
            statusEvent(id, owner, "failed", "Another download is already running.")
            return
        }
        // Checked before any state changes, so a bad argument throws IllegalArgumentException and
        // leaves automatic unset. The id must be 36 lowercase hex digits and hyphens.
        require(query.isNotBlank() && query.length <= 200 && artist.length <= 200)
        require(id.matches(Regex("[a-f0-9-]{36}")))
        val request = Automatic(query, artist, owner, id)
        automatic = request
        // A worker skips the fan-out and opens its one provider. openSite lets it through even
        // though automatic is already set.
        singleProvider?.let { source ->
            openSite(query, owner, source)
            return
        }

        // Providers that have not yet failed. The search fails as a whole only when the set is
        // empty. For example, with three providers, the third "failed" report clears automatic and
        // sends one combined failure.
        val failed = TabDownloadPolicy.Provider.entries.toMutableSet()
        var reported = false
        TabDownloadPolicy.Provider.entries.forEach { provider ->
            lateinit var worker: TabDownloadBrowser
            // This callback forwards only aggregated results: "searching" reports from workers are
            // dropped, and "downloading" is passed on once, for whichever worker starts first.
            worker = TabDownloadBrowser(
                activity,
                scope,
                { _, _, status, _ ->
                    if (automatic !== request) return@TabDownloadBrowser
                    if (status == "failed") {
                        failed.remove(provider)
                        if (failed.isEmpty()) {
                            automatic = null
                            attempts.clear()
                            statusEvent(
                                id,
                                owner,
                                "failed",
                                "No downloadable Guitar Pro file was found in the supported sources. The sources may be unavailable; this does not mean the song has no tab.",
                            )
                        }
                    } else if (status == "downloading" && !reported) {
                        reported = true
                        statusEvent(id, owner, status, "Downloading tab directly to this device...")
                    }
                },
                createBrowser,
                provider,
            ) { prepared ->
                if (automatic !== request) {
                    prepared.file.delete()
                    return@TabDownloadBrowser
                }
                // Clearing automatic first makes every later callback from the losing workers
                // return early.
                automatic = null
                // Close every other attempt; iterate a copy because closing clears the list.
                val losers = attempts.filterNot { it === worker }
                attempts.clear()
                losers.forEach(TabDownloadBrowser::close)
                complete(prepared)
            }
            attempts += worker
        }
        // Reported once here for the whole search; the workers' own "searching" reports are
        // dropped above.
        statusEvent(id, owner, "searching", "Finding a matching tab...")
        // Runs over a snapshot because a failure or close during the loop clears attempts. The
        // identity check stops starting workers once the request has ended.
        attempts.toList().forEach { browser ->
            if (automatic === request) {
                browser.downloadAutomatically(query, artist, owner, id)
            }
        }
    }

    fun cancelAutomatic(id: String) {
        // Ids of other or finished requests are ignored.
        if (automatic?.id == id) close()
    }

    fun open(query: String, owner: String) {
        if (dialog != null || automatic != null) return
        // The result is discarded here; only the per-provider search URL is used, in openSite.
        TabDownloadPolicy.search(query)
        val providers = TabDownloadPolicy.Provider.entries
        // Any theme value other than "light" picks the dark dialog style.
        val dark = AppTheme.resolved(activity) != "light"
        val theme = if (dark) android.R.style.Theme_Material_Dialog_Alert else android.R.style.Theme_Material_Light_Dialog_Alert
        val selector = AlertDialog.Builder(activity, theme)
            .setTitle("Download Tab")
            .setItems(providers.map(TabDownloadPolicy.Provider::title).toTypedArray()) { choice, index ->
                choice.dismiss()
                // Cleared before openSite, which refuses to run while dialog is set.
                dialog = null
                openSite(query, owner, providers[index])
            }
            .setNegativeButton("Cancel", null)
            .create()
        selector.setCanceledOnTouchOutside(true)
        // Clears only if the selector is still the current dialog, so a browser opened from the
        // item click is not forgotten.
        selector.setOnDismissListener { if (dialog === selector) dialog = null }
        dialog = selector
        selector.show()
    }

    fun openSite(query: String, owner: String, provider: TabDownloadPolicy.Provider) {
        // Because && binds tighter than ||, this refuses when a dialog is open, or when a
        // coordinator has an automatic request. Workers pass with automatic set.
        if (dialog != null || singleProvider == null && automatic != null) return
        val searchUrl = TabDownloadPolicy.search(query, provider)
        // Captured once. Later callbacks compare it with automatic to tell whether this browser
        // still serves the current request. When it is null, the browser is a visible manual one.
        val automaticAttempt = automatic
        val browserDialog = Dialog(activity)
        val light = AppTheme.resolved(activity) == "light"
        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(if (light) Color.WHITE else Color.rgb(11, 16, 21))
        }
        val status = TextView(activity).apply {
            text = provider.host
            textSize = 14f
            setPadding(20, 12, 20, 12)
            setTextColor(if (light) Color.BLACK else Color.WHITE)
        }
        val close = Button(activity).apply {
            text = "Close"
            setOnClickListener { browserDialog.dismiss() }
        }
        val header = LinearLayout(activity).apply {
            addView(status, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            addView(close)
        }

        // Supplied by the constructor, so a caller can provide its own WebView.
        val webView = createBrowser()
        // JavaScript is needed by the sources and by the transfer script.
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        // Pages get no file or content URI access, and HTTPS pages may not load plain HTTP
        // content.
        webView.settings.allowFileAccess = false
        webView.settings.allowContentAccess = false
        webView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        // Pages may not open further windows.
        webView.settings.setSupportMultipleWindows(false)
        webView.settings.javaScriptCanOpenWindowsAutomatically = false
        // Applies only to this WebView.
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, false)
        // closed turns true once, on disposal. epoch is bumped on each page start, retry and
        // disposal, so delayed work can detect that it is stale. pageProbe holds the pending
        // delayed page job.
        val closed = Ref.BooleanRef()
        val epoch = Ref.IntRef()
        val pageProbe = Ref.ObjectRef<Job?>()
        // retryStarted allows one reload per browser. retrying stays true from a retry until the
        // next page finishes, and it mutes page failures meanwhile.
        val retryStarted = Ref.BooleanRef()
        val retrying = Ref.BooleanRef()
        var lastUrl = ""
        // Source pages that finished loading in this browser.
        val attemptedPageUrls = LinkedHashSet<String>()
        // Handed to OpenSiteWebViewClient. startDownloadRef is filled after startDownload is
        // assigned further down, because the client is built before that.
        val expectedPage = Ref.ObjectRef<String?>()
        val startDownloadRef = Ref.ObjectRef<((String, String?, String?, Long) -> Unit)?>()

        // Without web message listener support no transfer can be received, so downloads stay disabled.
        val messageListener = WebViewFeature.isFeatureSupported(
            WebViewFeature.WEB_MESSAGE_LISTENER,
        )
        // Only pages from provider.origins can reach the listener. The checks below narrow this to
        // the active transfer's origin, the main frame and string data.
        if (messageListener) WebViewCompat.addWebMessageListener(
            webView,
            "SongunoTabTransfer",
            provider.origins,
        ) { view, message, sourceOrigin, isMainFrame, replyProxy ->
            val current = transfer ?: return@addWebMessageListener
            if (!TabDownloadPolicy.acceptsMessage(
                    current.origin,
                    sourceOrigin.toString(),
                    view.url.orEmpty(),
                    isMainFrame,
                ) ||
                message.type != WebMessageCompat.TYPE_STRING
            ) return@addWebMessageListener
            val raw = message.data.orEmpty()
            // Any message longer than 46,000 characters is dropped without a reply, before it is
            // parsed. The transfer script's longest message, a 32 KiB chunk, stays under 44,000.
            if (raw.length > 46_000) return@addWebMessageListener
            // Unparsable JSON and tokens other than the transfer's are dropped silently, with no
            // reply.
            val payload = runCatching { JSONObject(raw) }.getOrNull() ?: return@addWebMessageListener
            if (payload.optString("token") != current.token) return@addWebMessageListener

            // Each transfer takes one message at a time. One that comes before the reply to the last
            // fails the browser. The flag is reset by that reply or by openSiteCancelTransfer.
            if (receiving) {
                openSiteFail(
                    status,
                    automaticAttempt,
                    this,
                    browserDialog,
                    closed,
                    epoch,
                    pageProbe,
                    webView,
                    "Invalid download message order.",
                )
                return@addWebMessageListener
            }
            // Set before the job launches, so a second message is rejected while this one is still
            // being handled.
            receiving = true
            // The Job is kept so close and openSiteCancelTransfer can cancel the processing.
            job = scope.launch {
                completeOpenSiteDownload(
                    this@TabDownloadBrowser,
                    current,
                    replyProxy,
                    payload,
                    provider,
                    automaticAttempt,
                    browserDialog,
                    closed,
                    epoch,
                    pageProbe,
                    webView,
                    status,
                )
            }
        }
        // Starts a transfer for a download the page offers.
        lateinit var startDownload: (String, String?, String?, Long) -> Unit

        // Ignored after disposal and during a retry reload, so one failing page does not trigger
        // several failures.
        fun pageFailed(url: String) {
            if (closed.element || retrying.element) return
            // This is called only from the manual client below, where automaticAttempt is null.
            // openSiteRetryPage therefore returns false at once, and openSiteFail only cancels any
            // transfer and shows the message, leaving the browser open.
            if (!openSiteRetryPage(automaticAttempt, retryStarted, closed, this, browserDialog, provider, retrying, epoch, pageProbe, attemptedPageUrls, webView, url)) {
                openSiteFail(
                    status,
                    automaticAttempt,
                    this,
                    browserDialog,
                    closed,
                    epoch,
                    pageProbe,
                    webView,
                    "Close this source and choose another.",
                )
            }
        }

        // Hidden automatic browsers use OpenSiteWebViewClient. The manual browser uses the client
        // below.
        webView.webViewClient = if (automaticAttempt != null) OpenSiteWebViewClient(
            provider, retrying, epoch, pageProbe, status, this, closed, automaticAttempt, retryStarted,
            browserDialog, attemptedPageUrls, webView, expectedPage, startDownloadRef,
        ) else object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                val destination = request?.url?.toString().orEmpty()
                // Navigation outside the provider is cancelled, and the current page stays.
                if (!TabDownloadPolicy.accepts(destination, provider)) {
                    status.text = "TabStudio stopped this unsupported page."
                    return true
                }
                // A download URL is handed to startDownload instead of being loaded. Its length is
                // unknown here, so 0 is passed.
                if (TabDownloadPolicy.isDownload(destination)) {
                    startDownload(destination, null, null, 0L)
                    return true
                }
                return false
            }

            override fun onPageStarted(view: WebView?, url: String?, icon: Bitmap?) {
                if (closed.element) return
                // Bumping epoch makes delayed work tied to the previous page stale.
                epoch.element++
                pageProbe.element?.cancel()
                pageProbe.element = null
                status.text = "Loading..."
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                if (closed.element) return
                val pageUrl = url.orEmpty()
                retrying.element = false
                // Repeated finish callbacks for the same URL are handled once.
                if (pageUrl == lastUrl) return
                lastUrl = pageUrl
                attemptedPageUrls.add(pageUrl)
                // Keeps "Downloading..." visible while a transfer runs.
                if (transfer == null) status.text = provider.host
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?,
            ) {
                // Errors from images, scripts and other subresources are ignored; only main-page
                // failures count.
                if (request?.isForMainFrame != true) return
                pageFailed(request.url.toString())
            }

            override fun onReceivedHttpError(
                view: WebView?,
                request: WebResourceRequest?,
                errorResponse: WebResourceResponse?,
            ) {
                if (request?.isForMainFrame != true) return
                pageFailed(request.url.toString())
            }

            override fun onRenderProcessGone(
                view: WebView?,
                detail: RenderProcessGoneDetail?,
            ): Boolean {
                openSiteFail(
                    status,
                    automaticAttempt,
                    this@TabDownloadBrowser,
                    browserDialog,
                    closed,
                    epoch,
                    pageProbe,
                    webView,
                    "The download page stopped unexpectedly. Try again or choose another provider.",
                )
                // Returning true tells WebView the crash was handled, so the app process is not
                // killed with the renderer.
                return true
            }
        }
        webView.webChromeClient = object : WebChromeClient() {
            // Leave-page prompts are cancelled and new windows are refused.
            override fun onJsBeforeUnload(
                view: WebView?,
                url: String?,
                message: String?,
                result: android.webkit.JsResult?,
            ): Boolean {
                // Cancelling the prompt keeps the user on the current page without showing it.
                result?.cancel()
                return true
            }

            // Returning false means no new window is created.
            override fun onCreateWindow(
                view: WebView?,
                isDialog: Boolean,
                isUserGesture: Boolean,
                resultMsg: android.os.Message?,
            ): Boolean = false

            // Returns a 1x1 bitmap, which is fully transparent because new bitmaps start zeroed.
            override fun getDefaultVideoPoster(): Bitmap =
                Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        }
        startDownload = download@{ requestedUrl, disposition, contentType, byteLength ->
            when {
                // Ignored while a transfer runs or after disposal.
                transfer != null || closed.element -> Unit
                !messageListener ->
                    status.text = "Update Android System WebView or Chrome to download tabs."
                !TabDownloadPolicy.accepts(requestedUrl, provider) ||
                    !TabDownloadPolicy.isDownload(requestedUrl) -> status.text =
                    "Choose a Guitar Pro tab smaller than 12 MB."
                // 12 * 1024 * 1024 = 12,582,912 bytes. An unknown length (0 or negative) passes
                // here. The size is then enforced by the script's maximum and by the begin and
                // append limits of TabDownloadTransfer.
                byteLength > GuitarProFilePolicy.MAX_BYTES -> status.text =
                    "Choose a Guitar Pro tab smaller than 12 MB."
                else -> {
                    // The download must come from the same host as the accepted page now open. A
                    // file on any other host, such as a separate file server, is refused.
                    val current = webView.url.orEmpty()
                    if (!TabDownloadPolicy.accepts(current, provider) ||
                        URI(current).host != URI(requestedUrl).host) {
                        status.text = "Open the tab page before downloading."
                        return@download
                    }
                    // The token ties the script's messages to this transfer. The origin, built
                    // from the open page's host, is what the message checks compare with. The
                    // cache file gets another UUID name, which the startup cleanup recognises.
                    val token = UUID.randomUUID().toString()
                    val origin = "https://${URI(current).host}"
                    val started = TabDownloadTransfer(token, origin, File(directory, UUID.randomUUID().toString()), owner)
                    activeUrl = requestedUrl
                    activeDisposition = disposition.orEmpty()
                    activeMime = contentType.orEmpty()
                    transfer = started
                    // Once a download starts, the 25-second search timer gives way to the
                    // 60-second stall timer.
                    automaticTimeout?.cancel()
                    status.text = "Downloading..."
                    if (automaticAttempt != null) statusEvent(
                        automaticAttempt.id,
                        automaticAttempt.owner,
                        "downloading",
                        "Downloading tab directly to this device...",
                    )
                    // The timer and script start only while the browser is open and, for an
                    // automatic attempt, while its request is still current.
                    if (!closed.element && (automaticAttempt == null || automatic === automaticAttempt)) {
                        // Stop a transfer that stalls.
                        timeout = scope.launch {
                            delay(60_000)
                            // Does nothing if this transfer already finished or was replaced.
                            if (transfer === started) {
                                openSiteCancelTransfer(this@TabDownloadBrowser)
                                status.text =
                                    "Download took too long. Try again or choose another provider."
                                // For a still-current automatic attempt, the hidden browser is
                                // disposed and the coordinator hears that this provider failed.
                                if (automaticAttempt != null && automatic === automaticAttempt && dialog === browserDialog) {
                                    automaticTimeout?.cancel()
                                    openSiteDismissBrowser(automaticAttempt, browserDialog, closed, epoch, pageProbe, webView, this@TabDownloadBrowser)
                                    automatic = null
                                    statusEvent(automaticAttempt.id, automaticAttempt.owner, "failed", "The source timed out.")
                                }
                            }
                        }
                        // The transfer script fetches the file inside the page and posts it back
                        // through the message listener with this token.
                        val arguments = JSONObject()
                            .put("token", token)
                            .put("url", requestedUrl)
                            .put("origin", origin)
                            .put("maximum", GuitarProFilePolicy.MAX_BYTES)
                        // The asset is read on every download and must evaluate to a function. It
                        // is then called with the JSON arguments, as script({token, url, origin,
                        // maximum}).
                        val script = activity.assets.open("tab-download-transfer.js")
                            .bufferedReader()
                            .use { it.readText() }
                        webView.evaluateJavascript("$script($arguments);", null)
                    }
                }
            }
        }
        // Lets OpenSiteWebViewClient start downloads through the same checks.
        startDownloadRef.element = startDownload
        // Downloads the page triggers itself go through startDownload too, with the server's
        // disposition, MIME type and length.
        webView.setDownloadListener { url, _, disposition, mimeType, length ->
            startDownload(url, disposition, mimeType, length)
        }

        // The manual browser takes all the height left under the header.
        val content = if (automaticAttempt == null) {
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f)
        } else {
            // An automatic search keeps its browser at a single pixel.
            LinearLayout.LayoutParams(1, 1)
        }
        root.addView(header)
        root.addView(webView, content)
        browserDialog.setContentView(root)
        // Dismissing the shown manual browser disposes it. disposeBrowser runs at most once,
        // whichever path reaches it first.
        browserDialog.setOnDismissListener {
            disposeBrowser(
                closed,
                epoch,
                pageProbe,
                webView,
                this,
                browserDialog,
            )
        }
        // Set before the load starts, so open and openSite refuse to start a second browser.
        dialog = browserDialog
        if (automaticAttempt == null) {
            browserDialog.show()
            browserDialog.window?.setLayout(
                android.view.WindowManager.LayoutParams.MATCH_PARENT,
                android.view.WindowManager.LayoutParams.MATCH_PARENT,
            )
        } else {
            // The hidden dialog is never shown, so close() disposes the browser through this
            // lambda instead.
            closeAutomaticBrowser = {
                disposeBrowser(closed, epoch, pageProbe, webView, this, browserDialog)
            }
            // The coordinator's worker callback drops this report.
            statusEvent(
                automaticAttempt.id,
                automaticAttempt.owner,
                "searching",
                "Finding a matching tab...",
            )
            automaticTimeout = scope.launch {
                delay(25_000)
                // Skipped if the request ended, or if this browser was disposed or replaced in the
                // meantime.
                if (automatic === automaticAttempt && dialog === browserDialog) {
                    openSiteFail(
                        status,
                        automaticAttempt,
                        this@TabDownloadBrowser,
                        browserDialog,
                        closed,
                        epoch,
                        pageProbe,
                        webView,
                        "The source timed out.",
                    )
                }
            }
        }
        webView.loadUrl(searchUrl)
    }

    // Checks a whole-file payload against the active download, stores and imports it, acknowledges
    // it to the page and ends the browser. Any failure replies with ok set to false.
    private suspend fun receiveTransfer(
        active: TabDownloadTransfer,
        replyProxy: JavaScriptReplyProxy,
        payload: JSONObject,
        provider: TabDownloadPolicy.Provider,
        automaticAttempt: Automatic?,
        browserDialog: Dialog,
        closed: Ref.BooleanRef,
        epoch: Ref.IntRef,
        pageProbe: Ref.ObjectRef<Job?>,
        webView: WebView,
        status: TextView,
    ) {
        try {
            // The payload must name the active URL and the transfer's origin, or require throws
            // and the transfer fails.
            require(payload.optString("kind") == "file" &&
                payload.optString("url") == activeUrl &&
                payload.optString("origin") == active.origin)
            val bytes = payload.optString("bytes")
            // The bound is the base64 length of MAX_BYTES plus 8. (12,582,912 + 2) / 3 = 4,194,304
            // groups, times 4 is 16,777,216 characters, so the limit is 16,777,224. Valid base64
            // length is always a multiple of 4.
            require(bytes.length in 1..(((GuitarProFilePolicy.MAX_BYTES + 2) / 3) * 4 + 8) &&
                bytes.length % 4 == 0)
            // Malformed base64 throws IllegalArgumentException, which the generic catch below
            // handles.
            val content = Base64.decode(bytes, Base64.DEFAULT)
            // Takes the name from the payload's Content-Disposition, else the one the download
            // listener saw. If neither yields a name, the URL's last path segment is used.
            val nameHeader = firstHeader(payload, "content-disposition")
                .ifBlank { activeDisposition }
                .let(TabDownloadPolicy::fileNameFromContentDisposition)
            // For example, ".../files/song.gp5?id=7" gives "song.gp5".
            val lastSegment = activeUrl.substringBefore('?').substringAfterLast('/')
            val fileName = nameHeader.ifBlank { lastSegment }
            require(TabDownloadPolicy.acceptsTransfer(
                content,
                firstHeader(payload, "content-type").ifBlank { activeMime },
                fileName,
            ))
            // The file is written atomically, so a failed write leaves no partial file at the
            // transfer path.
            content.inputStream().use { AtomicSafeFileWriter.write(active.path, it) }
            val document = IncomingGuitarProFiles.importTransferredFile(
                activity,
                active.path,
                "$provider.gp",
                fileName,
            )
            // Cleared before dismissal, so openSiteCancelTransfer in disposeBrowser finds no
            // transfer to discard and the stall timer cannot fire.
            transfer = null
            job = null
            timeout?.cancel(); timeout = null
            replyProxy.postMessage("""{"ok":true}""")
            // An automatic attempt disposes itself and clears automatic before complete, so the
            // coordinator sees no live request from it. The manual path delivers first and then
            // dismisses its dialog.
            if (automaticAttempt != null && automatic === automaticAttempt) {
                automaticTimeout?.cancel()
                openSiteDismissBrowser(automaticAttempt, browserDialog, closed, epoch, pageProbe, webView, this@TabDownloadBrowser)
                automatic = null
                complete(document.prepared)
            } else {
                complete(document.prepared)
                openSiteDismissBrowser(automaticAttempt, browserDialog, closed, epoch, pageProbe, webView, this@TabDownloadBrowser)
            }
        } catch (error: CancellationException) {
            // A cancelled job discards the partial transfer and tells the script that the transfer
            // failed, without failing the browser.
            openSiteCancelTransfer(this)
            replyProxy.postMessage("""{"ok":false}""")
        } catch (error: Exception) {
            // Any other error, including a failed require check, replies with a message and then
            // fails the browser.
            replyProxy.postMessage(
                """{"ok":false,"message":${JSONObject.quote("Download failed. Try another tab.")}}""",
            )
            openSiteFail(
                status,
                automaticAttempt,
                this,
                browserDialog,
                closed,
                epoch,
                pageProbe,
                webView,
                "Download failed. Try another tab.",
            )
        }
    }

    // Tears down one browser: it can be reached through the dismiss listener,
    // closeAutomaticBrowser or openSiteDismissBrowser.
    private fun disposeBrowser(
        closed: Ref.BooleanRef,
        epoch: Ref.IntRef,
        pageProbe: Ref.ObjectRef<Job?>,
        webView: WebView,
        browser: TabDownloadBrowser,
        browserDialog: Dialog,
    ) {
        if (closed.element) return
        // Runs once: stops pending page work and the transfer, then destroys the browser.
        closed.element = true
        epoch.element++
        pageProbe.element?.cancel()
        openSiteCancelTransfer(browser)
        webView.stopLoading()
        webView.destroy()
        // Clears dialog only if it still refers to this browser, so a newer dialog is left alone.
        if (browser.dialog === browserDialog) {
            browser.dialog = null
            browser.closeAutomaticBrowser = null
        }
    }

    fun close() {
        // Cleared first, so callbacks triggered by the teardown below return early.
        automatic = null
        // The list is emptied before the workers close, so none of their callbacks sees a
        // remaining worker.
        val others = attempts.toList()
        attempts.clear()
        others.forEach(TabDownloadBrowser::close)
        automaticTimeout?.cancel()
        closeAutomaticBrowser?.invoke()
        closeAutomaticBrowser = null
        // Dismissing a shown manual browser disposes it through its dismiss listener.
        dialog?.dismiss()
        job?.cancel()
        timeout?.cancel()
        transfer?.discard()
        transfer = null
    }

    // Expects headers as an array of [name, value] arrays and returns the value of the first name
    // that matches, ignoring case. For example, [["Content-Type","application/octet-stream"]] with
    // "content-type" gives "application/octet-stream". A missing array or no match gives an empty
    // string.
    private fun firstHeader(payload: JSONObject, name: String): String =
        payload.optJSONArray("headers")?.let { headers ->
            List(headers.length()) { headers.optJSONArray(it) }
                .firstOrNull { header ->
                    header?.optString(0)?.equals(name, ignoreCase = true) == true
                }
                ?.optString(1)
        }.orEmpty()

    companion object {
        // Stops the stall timer and the receive job, discards the transfer file and clears
        // receiving, so a later download can start fresh.
        fun openSiteCancelTransfer(browser: TabDownloadBrowser) {
            browser.timeout?.cancel()
            browser.job?.cancel()
            browser.transfer?.discard()
            browser.transfer = null
            browser.receiving = false
        }

        fun openSiteDismissBrowser(
            request: Automatic?,
            sheet: Dialog,
            disposed: Ref.BooleanRef,
            pageEpoch: Ref.IntRef,
            pageProbe: Ref.ObjectRef<Job?>,
            webView: WebView,
            browser: TabDownloadBrowser,
        ) {
            // A manual browser is dismissed and disposed through its listener. A hidden one was
            // never shown, so it is disposed directly.
            if (request == null) sheet.dismiss()
            else browser.disposeBrowser(disposed, pageEpoch, pageProbe, webView, browser, sheet)
        }

        fun openSiteFail(
            status: TextView,
            request: Automatic?,
            browser: TabDownloadBrowser,
            sheet: Dialog,
            disposed: Ref.BooleanRef,
            pageEpoch: Ref.IntRef,
            pageProbe: Ref.ObjectRef<Job?>,
            webView: WebView,
            message: String,
        ) {
            openSiteCancelTransfer(browser)
            status.text = message
            // Manual browsers, stale requests and replaced dialogs stop here and only show the
            // message. A current automatic attempt is ended and reported as failed.
            if (request == null || browser.automatic !== request || browser.dialog !== sheet) return
            browser.automaticTimeout?.cancel()
            openSiteDismissBrowser(request, sheet, disposed, pageEpoch, pageProbe, webView, browser)
            browser.automatic = null
            browser.statusEvent(
                request.id,
                request.owner,
                "failed",
                "No downloadable Guitar Pro file was found in the supported sources. The sources may be unavailable; this does not mean the song has no tab.",
            )
        }

        // An automatic search reloads a failed source page once before giving up.
        fun openSiteRetryPage(
            automaticAttempt: Automatic?,
            retryStarted: Ref.BooleanRef,
            closed: Ref.BooleanRef,
            browser: TabDownloadBrowser,
            browserDialog: Dialog,
            provider: TabDownloadPolicy.Provider,
            retrying: Ref.BooleanRef,
            epoch: Ref.IntRef,
            pageProbe: Ref.ObjectRef<Job?>,
            attemptedPageUrls: LinkedHashSet<String>,
            webView: WebView,
            url: String,
        ): Boolean {
            // A reload is refused for manual browsers, after a first retry, after disposal, during
            // a transfer, for a stale request or dialog, and for unsupported or download URLs.
            if (
                automaticAttempt == null ||
                retryStarted.element ||
                closed.element ||
                browser.transfer != null ||
                browser.automatic !== automaticAttempt ||
                browser.dialog !== browserDialog ||
                !TabDownloadPolicy.accepts(url, provider) ||
                TabDownloadPolicy.isDownload(url)
            ) return false
            retryStarted.element = true
            retrying.element = true
            epoch.element++
            val myEpoch = epoch.element
            pageProbe.element?.cancel()
            // Removing the URL lets the reloaded page be recorded again when it finishes.
            attemptedPageUrls.remove(url)
            // The delayed reload runs only if no page started and no disposal happened in
            // between; either bumps epoch.
            pageProbe.element = browser.scope.launch {
                com.daltezo.tabstudio.openSiteRetryPage(closed, myEpoch, epoch, browser, automaticAttempt, browserDialog, webView, url)
            }
            return true
        }
    }
}
