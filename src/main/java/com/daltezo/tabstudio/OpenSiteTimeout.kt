/*
 * Fails a download with a timeout message once a minute has passed, but only if that same transfer
 * is still the browser's active one.
 */
package com.daltezo.tabstudio

import android.app.Dialog
import android.webkit.WebView
import android.widget.TextView
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

private suspend fun openSiteTimeout(
    browser: TabDownloadBrowser,
    active: TabDownloadTransfer,
    status: TextView,
    request: TabDownloadBrowser.Automatic,
    sheet: Dialog,
    disposed: Ref.BooleanRef,
    pageEpoch: Ref.IntRef,
    pageProbe: Ref.ObjectRef<Job?>,
    webView: WebView,
) {
    delay(60_000)
    // TabDownloadTransfer does not override equals, so this compares identity and does nothing
    // after a completion, a failure or a newer transfer.
    if (browser.transfer == active) TabDownloadBrowser.openSiteFail(
        status, request, browser, sheet, disposed, pageEpoch, pageProbe, webView, "The download timed out. Please try again.")
}
