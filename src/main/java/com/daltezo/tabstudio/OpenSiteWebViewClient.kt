/*
 * Keeps an automated tab search inside one provider's host and steps through it one page at a
 * time. After a page becomes visible or finishes loading, a bundled script runs in the page and
 * returns a JSON decision: wait, navigate, search or download. The client and inspectPage share
 * mutable refs with TabDownloadBrowser. pageEpoch goes up on every page start so stale callbacks
 * drop out, retryPending silences the handlers during a retry, and visitedPages caps the walk. A
 * wait decision schedules inspectPageAfterDelay in a job kept in pageProbe, and every unexpected
 * answer ends in openSiteFail.
 */
package com.daltezo.tabstudio

import android.app.Dialog
import android.graphics.Bitmap
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView

import java.net.URI
import java.util.LinkedHashSet

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

class OpenSiteWebViewClient(
    private val provider: TabDownloadPolicy.Provider,
    private val retryPending: Ref.BooleanRef,
    private val pageEpoch: Ref.IntRef,
    private val pageProbe: Ref.ObjectRef<Job?>,
    private val status: TextView,
    private val browser: TabDownloadBrowser,
    private val disposed: Ref.BooleanRef,
    private val automatic: TabDownloadBrowser.Automatic?,
    private val retryUsed: Ref.BooleanRef,
    private val sheet: Dialog,
    private val visitedPages: LinkedHashSet<String>,
    private val browserView: WebView,
    private val expectedPage: Ref.ObjectRef<String?>,
    private val startDownload: Ref.ObjectRef<((String, String?, String?, Long) -> Unit)?>,
) : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        // Only main-frame navigations are checked here; returning true cancels a top-level load
        // that the policy rejects for this provider.
        if (request.isForMainFrame && !TabDownloadPolicy.accepts(request.url.toString(), provider)) return true
        return false
    }
    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        // Clearing retryPending turns the error handlers and inspectDocument back on, since they
        // all return early while it is set.
        retryPending.element = false
        // A new page start invalidates callbacks that belong to the previous page.
        pageEpoch.element += 1
        // Cancels the delayed scan that inspectPage stored, so it cannot act on the new page.
        pageProbe.element?.cancel()
        TabDownloadBrowser.openSiteCancelTransfer(browser)
        // A second policy check stops a disallowed page that started anyway and tells the user
        // which host is allowed.
        if (!TabDownloadPolicy.accepts(url, provider)) {
            view.stopLoading(); status.text = "Only ${provider.host} can open here."
        }
    }
    override fun onReceivedHttpError(
        view: WebView,
        resource: WebResourceRequest,
        response: WebResourceResponse,
    ) {
        // Errors are ignored after disposal, during a retry and for subresources. Without an
        // automatic request, failure is left to the WebView.
        if (disposed.element || retryPending.element || !resource.isForMainFrame) return
        if (automatic != null && response.statusCode >= 400) {
            // 408, 429 and any 5xx count as transient. A 503 first tries openSiteRetryPage and
            // fails only if that returns false. A 404 fails at once, and any status below 400 is
            // ignored.
            if (response.statusCode == 408 || response.statusCode == 429 || response.statusCode in 500..599) {
                val address = resource.url.toString()
                if (TabDownloadBrowser.openSiteRetryPage(automatic, retryUsed, disposed, browser, sheet, provider, retryPending, pageEpoch, pageProbe, visitedPages, browserView, address)) return
            }
            TabDownloadBrowser.openSiteFail(status, automatic, browser, sheet, disposed, pageEpoch, pageProbe, browserView, "The source is unavailable.")
        }
    }
    override fun onReceivedError(
        view: WebView,
        resource: WebResourceRequest,
        error: WebResourceError,
    ) {
        if (disposed.element || retryPending.element || !resource.isForMainFrame) return
        if (automatic != null) {
            val code = error.errorCode
            // Only timeouts, connection failures and host lookup failures are retried; any other
            // code, such as an SSL handshake error, fails directly.
            if (code == ERROR_TIMEOUT ||
                code == ERROR_CONNECT ||
                code == ERROR_HOST_LOOKUP
            ) {
                val address = resource.url.toString()
                if (TabDownloadBrowser.openSiteRetryPage(automatic, retryUsed, disposed, browser, sheet, provider, retryPending, pageEpoch, pageProbe, visitedPages, browserView, address)) return
            }
            TabDownloadBrowser.openSiteFail(status, automatic, browser, sheet, disposed, pageEpoch, pageProbe, browserView, "The source could not be reached.")
        }
    }
    /**
     * Both callbacks inspect the page; whichever runs second for the same URL stops at the
     * visitedPages check.
     */
    override fun onPageCommitVisible(view: WebView, url: String) { inspectDocument(view, url) }
    override fun onPageFinished(view: WebView, url: String) { inspectDocument(view, url) }
    private fun inspectDocument(view: WebView, url: String) {
        // These cheap guards run before launching: the same automatic request must still own the
        // browser and sheet, no transfer may be running, and the URL must be allowed.
        if (automatic == null || retryPending.element || disposed.element || browser.automatic !== automatic || browser.dialog !== sheet || browser.transfer != null || !TabDownloadPolicy.accepts(url, provider)) return
        browser.scope.launch {
            // The checks run again inside the coroutine because state can change before it runs; a
            // browserView.url mismatch means the page was already left.
            if (browser.automatic !== automatic || browser.dialog !== sheet || browser.transfer != null || browserView.url != url) return@launch
            if (url in visitedPages) return@launch
            // The URL is added before the size test, so the seventh distinct page makes the size 7
            // and ends the search.
            if (!visitedPages.add(url) || visitedPages.size > 6) {
                TabDownloadBrowser.openSiteFail(status, automatic, browser, sheet, disposed, pageEpoch, pageProbe, browserView, "Search limit reached.")
                return@launch
            }
            // The script gets the page origin, the search terms, the page the last navigate
            // decision expected, and the visited list so it can avoid repeats.
            val config = JSONObject().put("origin", "https://${URI(url).host}").put("provider", provider.name)
                .put("query", automatic.query).put("artist", automatic.artist).put("searchFallback", true)
                .put("expectedPage", expectedPage.element).put("visited", JSONArray(visitedPages.toList()))
            val script = browser.activity.assets.open("tab-auto-select.js").bufferedReader().use { it.readText() }
            // The epoch is captured now so that any later onPageStarted makes inspectPage discard
            // this page's results.
            val epoch = pageEpoch.element
            inspectPage(
                disposed = disposed, epoch = epoch, pageEpoch = pageEpoch, browser = browser, request = automatic,
                sheet = sheet, webView = browserView, url = url, view = view, config = config, script = script,
                launchScope = browser.scope, pageProbe = pageProbe, provider = provider, visitedPages = visitedPages,
                expectedPage = expectedPage, startDownload = startDownload, status = status, scan = 0,
            )
        }
    }
}

/**
 * Runs the page script once and acts on its decision; a wait schedules inspectPageAfterDelay.
 */
internal fun inspectPage(
    disposed: Ref.BooleanRef,
    epoch: Int,
    pageEpoch: Ref.IntRef,
    browser: TabDownloadBrowser,
    request: TabDownloadBrowser.Automatic?,
    sheet: Dialog,
    webView: WebView,
    url: String,
    view: WebView,
    config: JSONObject,
    script: String,
    launchScope: CoroutineScope,
    pageProbe: Ref.ObjectRef<Job?>,
    provider: TabDownloadPolicy.Provider,
    visitedPages: LinkedHashSet<String>,
    expectedPage: Ref.ObjectRef<String?>,
    startDownload: Ref.ObjectRef<((String, String?, String?, Long) -> Unit)?>,
    status: TextView,
    scan: Int,
) {
    // Besides the ownership checks, an epoch change or disposal ends the chain of scans for this
    // page.
    if (disposed.element || pageEpoch.element != epoch || browser.automatic !== request || browser.dialog !== sheet || browser.transfer != null || webView.url != url) return
    // The first 8 scans always wait. With 250 ms between them, that gives results
    // about 2 s to appear even if progress is already 100.
    val stillLoading = scan < 8 || view.progress < 100
    // put changes config itself, so each attempt reuses the same object with a new
    // flag.
    val page = config.put("waitForResults", stillLoading)
    // The page script answers with a JSON decision: wait, navigate, search or download.
    webView.evaluateJavascript("$script($page);") { value ->
        if (disposed.element || pageEpoch.element != epoch || browser.automatic !== request || browser.dialog !== sheet || browser.transfer != null || webView.url != url) return@evaluateJavascript
        // A result that is not a JSON object leaves decision null, so no kind matches below.
        val decision = runCatching { JSONObject(value) }.getOrNull()
        // A wait is honoured only while stillLoading. From scan 8 on with progress at 100, a wait
        // falls through to the URL checks.
        if (decision?.optString("kind") == "wait" && stillLoading) {
            // Keeping the job in pageProbe lets onPageStarted cancel it.
            pageProbe.element = launchScope.launch {
                inspectPageAfterDelay(
                    scan, disposed, epoch, pageEpoch, browser, request, sheet, webView, url, view, config,
                    script, launchScope, pageProbe, provider, visitedPages, expectedPage, startDownload, status,
                )
            }
            return@evaluateJavascript
        }
        val next = decision?.optString("url").orEmpty()
        // Every non-wait decision needs an allowed URL on the same host as the current page before
        // its kind is looked at.
        if (!TabDownloadPolicy.accepts(next, provider) || URI(next).host != URI(url).host) {
            return@evaluateJavascript TabDownloadBrowser.openSiteFail(status, request, browser, sheet, disposed, pageEpoch, pageProbe, webView, "No matching tab found.")
        }
        when (decision?.optString("kind")) {
            "navigate" -> {
                val path = URI(url).path
                // Navigation may start only from a search page or a single tab page. For example,
                // "/tabs/abc-1" matches but "/tabs/abc/2" does not, and GPROTAB paths carry the
                // "/en" prefix.
                val tabPage = if (provider == TabDownloadPolicy.Provider.GPROTAB) Regex("/en/tabs/[a-z0-9_-]+") else Regex("/tabs/[a-z0-9_-]+")
                if ((path == "/search" || path == "/en/search" || tabPage.matches(path)) && next !in visitedPages && !TabDownloadPolicy.isDownload(next)) {
                    // The target is recorded so the next page's config can tell the script which
                    // page it asked for.
                    expectedPage.element = next; webView.loadUrl(next)
                } else TabDownloadBrowser.openSiteFail(status, request, browser, sheet, disposed, pageEpoch, pageProbe, webView, "Unexpected source page.")
            }
            "search" -> {
                // A search decision may only open a search path that has not been visited and is
                // not a download.
                if ((URI(next).path == "/search" || URI(next).path == "/en/search") && next !in visitedPages && !TabDownloadPolicy.isDownload(next)) {
                    webView.loadUrl(next)
                } else TabDownloadBrowser.openSiteFail(status, request, browser, sheet, disposed, pageEpoch, pageProbe, webView, "Invalid search page.")
            }
            "download" -> {
                if (!TabDownloadPolicy.isDownload(next)) return@evaluateJavascript TabDownloadBrowser.openSiteFail(status, request, browser, sheet, disposed, pageEpoch, pageProbe, webView, "Invalid download link.")
                // checkNotNull throws IllegalStateException if startDownload has not been set by
                // the time a download is chosen.
                checkNotNull(startDownload.element)(next, null, null, -1)
            }
            else -> TabDownloadBrowser.openSiteFail(status, request, browser, sheet, disposed, pageEpoch, pageProbe, webView, "No matching tab found.")
        }
    }
}
