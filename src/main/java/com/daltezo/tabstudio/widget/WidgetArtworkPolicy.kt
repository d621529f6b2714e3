/*
 * Decides whether an artwork URL may be fetched. The URL must be 1 to 4096 characters and HTTPS,
 * with no user info or fragment and the default port or 443. Its host must equal or end with one
 * of two allowed domains. Any parse error yields false.
 */
package com.daltezo.tabstudio.widget

import java.net.URI

internal object WidgetArtworkPolicy {
    private val hosts = setOf("mzstatic.com", "shazam.com")
    /**
     * -1 means the URI has no explicit port.
     */
    private val ports = setOf(-1, 443)
    fun accepts(value: String): Boolean = runCatching {
        if (value.length !in 1..4096) return@runCatching false
        val uri = URI(value)
        val host = uri.host?.lowercase() ?: return@runCatching false
        "https".equals(uri.scheme, ignoreCase = true) &&
            uri.userInfo == null &&
            uri.port in ports &&
            uri.fragment == null &&
            (host in hosts || host.endsWith(".mzstatic.com") || host.endsWith(".shazam.com"))
    }.getOrDefault(false)
}
