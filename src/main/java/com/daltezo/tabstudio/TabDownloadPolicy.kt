/*
 * Builds provider search URLs and checks URLs, page messages and downloaded bytes against the two
 * providers' rules, holding no state. accepts is the URL filter that isDownload and acceptsMessage
 * build on. isScore backs acceptsTransfer and TabDownloadTransfer.finish.
 */
package com.daltezo.tabstudio

import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.Locale

object TabDownloadPolicy {
    @JvmOverloads
    fun search(query: String, provider: Provider = Provider.GUITAR_PRO_TABS): String {
        // The length limit is checked before trimming. A blank query drops the q parameter, and
        // URLEncoder turns spaces into '+', so "Blue Sky" gives ?q=Blue+Sky.
        require(query.length <= 200 && query.none(Char::isISOControl)) { "Use a shorter song title." }
        val encoded = URLEncoder.encode(query.trim(), "UTF-8")
        return when (provider) {
            Provider.GUITAR_PRO_TABS -> "https://guitarprotabs.org/search" + if (query.isBlank()) "" else "?q=$encoded"
            Provider.GPROTAB -> if (query.isBlank()) "https://gprotab.net/"
                else "https://gprotab.net/en/search?type=song&q=$encoded"
        }
    }

    @JvmOverloads
    fun accepts(value: String, provider: Provider? = null): Boolean = runCatching {
        val uri = URI(value)
        val host = uri.host?.lowercase(Locale.ROOT)
        // With no provider, every entry is tried. The bare host and its www form both pass, and a
        // missing host never matches.
        val allowed = (provider?.let(::listOf) ?: Provider.entries).any { host == it.host || host == "www.${it.host}" }
        // Port -1 means no port was written. Any percent escape in the raw path or backslash in
        // the decoded path rejects the URL, and a malformed URI yields false.
        value.length <= 4096 && uri.scheme == "https" && uri.rawUserInfo == null &&
            uri.port in intArrayOf(-1, 443) && allowed &&
            uri.rawPath.orEmpty().none { it == '%' } && '\\' !in uri.path.orEmpty()
    }.getOrDefault(false)

    fun isDownload(value: String): Boolean {
        if (!accepts(value)) return false
        return runCatching {
            val uri = URI(value)
            val path = uri.path
            val gprotabAccepts = accepts(value, Provider.GPROTAB)
            // Each regex must match the whole path. gprotab.net needs /en/tabs/a/b with the query
            // exactly "download", and the other host needs /tabs/a/b/download. A path ending in a
            // Guitar Pro extension passes for either host.
            uri.fragment == null && (
                (if (gprotabAccepts) path.matches(Regex("/en/tabs/[a-z0-9_-]+/[a-z0-9_-]+")) &&
                    uri.rawQuery == "download" else path.matches(Regex("/tabs/[a-z0-9_-]+/[a-z0-9_-]+/download")))
                || path.matches(Regex("/[^?]*\\.(gp|gp3|gp4|gp5|gpx|gtp)", RegexOption.IGNORE_CASE)))
        }.getOrDefault(false)
    }

    // Recognises Guitar Pro headers: legacy text signature, BCFZ/BCFS containers, or a ZIP ("PK\3\4") archive.
    fun isScore(bytes: ByteArray): Boolean {
        // ISO-8859-1 maps each byte to one char, so the text signature may sit anywhere in the
        // first 64 bytes.
        val header = String(bytes.take(64).toByteArray(), Charsets.ISO_8859_1)
        return header.contains("FICHIER GUITAR PRO") || header.contains("FICHIER GUITARE PRO") ||
            header.startsWith("BCFZ") || header.startsWith("BCFS") || bytes.take(4) == listOf<Byte>(0x50, 0x4b, 3, 4)
    }

    // filename*=UTF-8''name wins over filename="name"; an unparsable header gives "".
    fun fileNameFromContentDisposition(value: String): String {
        Regex("filename\\*\\s*=\\s*UTF-8''([^;]+)", RegexOption.IGNORE_CASE).find(value)?.let { match ->
            return runCatching { URLDecoder.decode(match.groupValues[1].trim(), "UTF-8") }.getOrDefault("")
        }
        val match = Regex("filename\\s*=\\s*(?:\"([^\"]*)\"|([^;]*))", RegexOption.IGNORE_CASE).find(value)
        // groupValues[0] is the whole match, so drop(1) leaves the quoted and unquoted captures.
        // For example, filename="song.gp5" yields song.gp5.
        return match?.groupValues?.drop(1)?.firstOrNull(String::isNotEmpty)?.trim().orEmpty()
    }

    // A transferred file needs a Guitar Pro name and a score header, whatever type the site gave.
    fun acceptsTransfer(bytes: ByteArray, type: String, name: String): Boolean =
        runCatching { GuitarProFilePolicy.fileName(name) }.isSuccess && isScore(bytes)

    fun acceptsMessage(expectedOrigin: String, sourceOrigin: String, page: String, mainFrame: Boolean): Boolean {
        // expectedOrigin must equal a provider origin exactly. The page host must then equal that
        // origin's host, so www and bare hosts never mix.
        if (!mainFrame || Provider.entries.none { expectedOrigin in it.origins }) return false
        return sourceOrigin == expectedOrigin && accepts(page) && runCatching { URI(page).host == URI(expectedOrigin).host }.getOrDefault(false)
    }

    enum class Provider(val title: String, val host: String) {
        GUITAR_PRO_TABS("Guitar Pro Tabs", "guitarprotabs.org"),
        GPROTAB("GProTab.net", "gprotab.net");
        val origins get() = setOf("https://$host", "https://www.$host")
    }
}
