/*
 * Denies every permission request a loaded page makes, so pages get no extra device resources.
 */
package com.daltezo.tabstudio

import android.webkit.PermissionRequest
import android.webkit.WebChromeClient

class OpenSiteChromeClient : WebChromeClient() {
    override fun onPermissionRequest(request: PermissionRequest) { request.deny() }
}
