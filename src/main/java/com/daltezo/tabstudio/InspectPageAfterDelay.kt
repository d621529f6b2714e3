/*
 * Waits a quarter second and then runs `inspectPage` again for the same page. Every argument is
 * passed through unchanged, except that the scan counter goes up by one, so a call with scan 2
 * inspects with scan 3. The delay is a suspension point, so if the coroutine is cancelled during
 * the wait, the inspection never runs.
 */
package com.daltezo.tabstudio

import android.app.Dialog
import android.webkit.WebView
import android.widget.TextView
import java.util.LinkedHashSet
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import org.json.JSONObject

internal suspend fun inspectPageAfterDelay(
    scan: Int,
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
) {
    delay(250)
    inspectPage(
        disposed = disposed,
        epoch = epoch,
        pageEpoch = pageEpoch,
        browser = browser,
        request = request,
        sheet = sheet,
        webView = webView,
        url = url,
        view = view,
        config = config,
        script = script,
        launchScope = launchScope,
        pageProbe = pageProbe,
        provider = provider,
        visitedPages = visitedPages,
        expectedPage = expectedPage,
        startDownload = startDownload,
        status = status,
        scan = scan + 1,
    )
}
