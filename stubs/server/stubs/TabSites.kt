/*
 * Stand-in pages of the two tab provider sites: a search page listing the made-up tabs that match
 * the query, a page per tab with its download link in the form TabDownloadPolicy accepts, and a
 * download that returns a small Guitar Pro 5 file made from the request.
 */
package stubs

import okhttp3.HttpUrl
import okhttp3.mockwebserver.MockResponse
import okio.Buffer

object TabSites {
    private fun slug(text: String) = text.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-')

    fun answer(host: String, url: HttpUrl, songs: List<Triple<String, String, String>>): MockResponse {
        val gprotab = host == "gprotab.net"
        val prefix = if (gprotab) "/en/tabs/" else "/tabs/"
        val segments = url.pathSegments
        val search = url.encodedPath == (if (gprotab) "/en/search" else "/search")
        if (search) {
            val words = url.queryParameter("q").orEmpty().lowercase().split(' ').filter(String::isNotBlank)
            val links = songs.filter { (track, artist) -> words.all { "$track $artist".lowercase().contains(it) } }
                .joinToString("\n") { (track, artist) ->
                    """<li><a class="tab" href="$prefix${slug(artist)}/${slug(track)}">$track - $artist</a></li>"""
                }
            return page("Search", """<ul id="results">$links</ul>""")
        }
        if (url.encodedPath == "/") return page("Tabs", "<p>Search for a song.</p>")
        val base = if (gprotab) 2 else 1
        val song = songs.firstOrNull { (track, artist) ->
            segments.getOrNull(base - 1) == "tabs" && segments.getOrNull(base) == slug(artist) && segments.getOrNull(base + 1) == slug(track)
        } ?: return MockResponse().setResponseCode(404)
        val (track, artist) = song
        val download = if (gprotab) url.query == "download" else segments.size == base + 3 && segments.last() == "download"
        if (download) {
            val header = "FICHIER GUITAR PRO v5.00"
            val bytes = byteArrayOf(header.length.toByte()) + header.toByteArray() + ByteArray(6) + "$track\n$artist\n".toByteArray()
            return MockResponse()
                .setHeader("Content-Type", "application/octet-stream")
                .setHeader("Content-Disposition", "attachment; filename=\"${slug(track)}.gp5\"")
                .setBody(Buffer().write(bytes))
        }
        if (segments.size != base + 2) return MockResponse().setResponseCode(404)
        val link = if (gprotab) "$prefix${slug(artist)}/${slug(track)}?download" else "$prefix${slug(artist)}/${slug(track)}/download"
        return page("$track - $artist", """<h1>$track</h1><p>$artist</p><a class="download" href="$link">Download Guitar Pro file</a>""")
    }

    private fun page(title: String, body: String) = MockResponse()
        .setHeader("Content-Type", "text/html; charset=utf-8")
        .setBody("<!doctype html><html><head><title>$title</title></head><body>$body</body></html>")
}
