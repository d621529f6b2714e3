package com.daltezo.tabstudio

import java.net.URI

/**
 * Which URLs of the app host the WebView may show or fetch.
 */
object WebContentPolicy {
    private const val HOST = "appassets.androidplatform.net"

    fun isDocument(url: String): Boolean = url == "https://$HOST/assets/www/index.html"

    // https on the app host under /assets/www/, with no escapes, backslashes or dot segments.
    fun isAsset(url: String): Boolean = runCatching {
        val uri = URI(url)
        val path = uri.rawPath.orEmpty()
        uri.scheme == "https" && uri.host.equals(HOST, ignoreCase = true) && uri.port in setOf(-1, 443) &&
            uri.rawUserInfo == null && path.startsWith("/assets/www/") && '%' !in path && '\\' !in url &&
            path.split('/').none { it == "." || it == ".." }
    }.getOrDefault(false)
}
