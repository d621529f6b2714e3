/*
 * Decides which web links may be opened and maps them to native apps. accepts is the gate: https
 * only, on the default port, with no user info, at most 4096 characters, and an allowlisted host
 * or subdomain, or a Google search. preferredPackage and spotifyAppURL call accepts first, so they
 * return null for rejected links and can parse safely afterwards.
 */
package com.daltezo.tabstudio

import java.net.URI
import java.net.URLEncoder
import java.util.Locale

internal object MusicLinkPolicy {
    private val hosts =
        setOf(
            "songsterr.com",
            "ultimate-guitar.com",
            "musescore.com",
            "soundslice.com",
            "youtube.com",
            "youtu.be",
            "open.spotify.com",
            "music.apple.com",
        )

    fun accepts(url: String): Boolean {
        if (url.length > 4096) return false
        val uri = runCatching { URI(url) }.getOrNull() ?: return false
        if (!uri.scheme.equals("https", ignoreCase = true) ||
            uri.rawUserInfo != null ||
            uri.port != -1 && uri.port != 443
        ) {
            return false
        }
        val host = uri.host?.lowercase(Locale.ROOT) ?: return false
        // The Google hosts pass only with the exact path /search.
        if (host in setOf("google.com", "www.google.com")) return uri.path == "/search"
        // The match needs a dot before the suffix, so m.youtube.com passes and notyoutube.com
        // fails.
        return hosts.any { allowed -> host == allowed || host.endsWith(".$allowed") }
    }

    fun preferredPackage(url: String): String? {
        if (!accepts(url)) return null
        // Cannot throw or be null, because accepts has already parsed the URL and found a host.
        val host = URI(url).host.lowercase(Locale.ROOT)
        return when {
            host.matches("youtube.com") || host.matches("youtu.be") -> "com.google.android.youtube"
            host.matches("open.spotify.com") -> "com.spotify.music"
            host.matches("music.apple.com") -> "com.apple.android.music"
            host.matches("songsterr.com") -> "com.songsterr"
            else -> null
        }
    }

    fun spotifyAppURL(url: String): String? {
        if (!accepts(url)) return null
        val uri = URI(url)
        if (!uri.host.equals("open.spotify.com", ignoreCase = true)) return null
        // For example, /intl-de/track/abc… becomes track/abc…
        val path = uri.path.removePrefix("/").replace(Regex("^intl-[a-z]{2}/"), "")
        Regex("^(track|album|artist|playlist)/([A-Za-z0-9]{22})/?$")
            .matchEntire(path)
            ?.let { matched ->
                val type = matched.groupValues[1]
                val itemId = matched.groupValues[2]
                // For example, /album/ followed by a 22-character id gives spotify:album:<id>.
                return "spotify:$type:$itemId"
            }
        if (!path.startsWith("search/")) return null
        val query = path.removePrefix("search/").trim()
        // uri.path is already decoded, so a query written with %20 reaches this check as a real
        // space.
        if (query.isEmpty() || query.length > 1024 || query.any { character -> character.isISOControl() }) {
            return null
        }
        // URLEncoder turns spaces into +, so "foo bar" becomes foo%20bar. A literal + was already
        // encoded as %2B.
        val encoded = URLEncoder.encode(query, "UTF-8").replace("+", "%20")
        return "spotify:search:$encoded"
    }

    private fun String.matches(domain: String): Boolean = this == domain || endsWith(".$domain")
}
