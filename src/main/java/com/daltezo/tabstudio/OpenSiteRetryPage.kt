/*
 * Reloads the URL in the web view after a half-second pause, unless the session has since moved
 * on.
 */
package com.daltezo.tabstudio

import android.app.Dialog
import android.webkit.WebView
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay

internal suspend fun openSiteRetryPage(
    disposed: Ref.BooleanRef,
    epoch: Int,
    pageEpoch: Ref.IntRef,
    browser: TabDownloadBrowser,
    request: TabDownloadBrowser.Automatic,
    sheet: Dialog,
    webView: WebView,
    url: String,
) {
    delay(500)
    // A bumped epoch means a newer load superseded this retry, and a started transfer also cancels
    // it.
    if (!disposed.element && epoch == pageEpoch.element &&
        browser.automatic == request && browser.dialog == sheet &&
        browser.transfer == null
    ) webView.loadUrl(url)
}
