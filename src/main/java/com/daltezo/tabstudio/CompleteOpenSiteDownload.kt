/*
 * Processes one message of a download that page JavaScript streams in pieces, and replies to the
 * page through the given proxy. Each message first goes to the transfer's `next` with its sequence
 * number. The message type then picks a transfer step: `begin` and `chunk` yield null, `end`
 * yields the prepared result, and `error` or any unknown type throws. Back on the caller's
 * context, nothing is sent if `browser.transfer` no longer equals this transfer. Otherwise the
 * page gets an acknowledgement, and after `end` the result is handed to `browser.complete` and the
 * sheet is dismissed.
 */
package com.daltezo.tabstudio

import android.app.Dialog
import android.webkit.URLUtil
import android.webkit.WebView
import android.widget.TextView
import androidx.webkit.JavaScriptReplyProxy
import com.daltezo.tabstudio.TabDownloadBrowser.Companion.openSiteDismissBrowser
import com.daltezo.tabstudio.TabDownloadBrowser.Companion.openSiteFail
import java.util.Base64
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun completeOpenSiteDownload(
    browser: TabDownloadBrowser,
    active: TabDownloadTransfer,
    reply: JavaScriptReplyProxy,
    payload: JSONObject,
    provider: TabDownloadPolicy.Provider,
    request: TabDownloadBrowser.Automatic?,
    sheet: Dialog,
    disposed: Ref.BooleanRef,
    pageEpoch: Ref.IntRef,
    pageProbe: Ref.ObjectRef<Job?>,
    webView: WebView,
    statusView: TextView,
) {
    try {
        val prepared = withContext(Dispatchers.IO) {
            // This runs before the type check, so `error` messages also pass through it; a missing
            // `sequence` throws a `JSONException`, which the catch reports with the generic
            // message.
            active.next(payload.getInt("sequence"))
            when (payload.getString("type")) {
                "begin" -> {
                    val url = browser.activeUrl
                    // `optString` returns an empty string when the key is absent, so an absent or
                    // blank disposition or MIME type falls back to the values stored on the
                    // browser.
                    val disposition = payload.optString("disposition")
                        .ifBlank { browser.activeDisposition }
                    val mime = payload.optString("mime").ifBlank { browser.activeMime }
                    active.begin(URLUtil.guessFileName(url, disposition, mime), payload.getLong("length"))
                    null
                }
                "chunk" -> {
                    // Invalid Base64 makes the decoder throw `IllegalArgumentException`, whose
                    // text the catch shows to the user.
                    active.append(Base64.getDecoder().decode(payload.getString("data")))
                    null
                }
                "end" -> active.finish()
                "error" -> error(
                    when (payload.optString("code")) {
                        "size" -> "Choose a file smaller than 12 MB."
                        "http" -> "The site refused the download (HTTP ${payload.optInt("status")}). Open the tab and try again."
                        else -> "Download failed in the browser. Check your connection and try again."
                    }
                )
                else -> error("Invalid download message.")
            }
        }
        // The transfer can be replaced or cleared while the IO step runs; in that case the
        // finished file is deleted and the page gets no reply.
        if (browser.transfer != active) {
            prepared?.file?.delete()
            return
        }
        browser.receiving = false
        // The acknowledgement echoes the token and the same sequence number.
        reply.postMessage(
            JSONObject()
                .put("token", active.token)
                .put("sequence", payload.getInt("sequence"))
                .toString(),
        )
        // Only `end` reaches this branch: the timeout is cancelled and the transfer is cleared
        // before the result is published.
        if (prepared != null) {
            browser.timeout?.cancel()
            browser.transfer = null
            browser.complete(
                prepared.copy(
                    source = provider.host,
                    requestId = request?.id,
                ),
            )
            browser.automaticTimeout?.cancel()
            // The automatic request is cleared only when this download belongs to one.
            if (request != null) browser.automatic = null
            openSiteDismissBrowser(
                request = request,
                sheet = sheet,
                disposed = disposed,
                pageEpoch = pageEpoch,
                pageProbe = pageProbe,
                webView = webView,
                browser = browser,
            )
        }
    } catch (e: Exception) {
        val transfer = browser.transfer
        // Failures of a transfer that is no longer current are dropped without any report.
        if (transfer === active) {
            // `runCatching` keeps a failed cancel message from skipping `openSiteFail`.
            runCatching {
                reply.postMessage(
                    JSONObject()
                        .put("token", transfer.token)
                        .put("sequence", payload.getInt("sequence"))
                        .put("cancel", true)
                        .toString(),
                )
            }
            openSiteFail(
                status = statusView,
                request = request,
                browser = browser,
                sheet = sheet,
                disposed = disposed,
                pageEpoch = pageEpoch,
                pageProbe = pageProbe,
                webView = webView,
                message = when (e) {
                    is IllegalArgumentException, is IllegalStateException -> e.message ?: "Invalid download."
                    else -> "Download failed. Please try again."
                },
            )
        }
    }
}
