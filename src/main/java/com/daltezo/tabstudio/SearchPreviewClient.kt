/*
 * Serves two local WebView paths: a song-search proxy that returns trimmed JSON and an image proxy
 * that returns cover art fetched from allowed hosts. response() checks the path, the method, a
 * concurrency slot and a single query parameter, then hands off to metadata() or image(). Every
 * outcome, including errors, goes through reply(), so all answers carry no-store headers. The
 * semaphore is shared by all callers and allows at most four fetches at once. Redirects are
 * disabled on the shared client so image() can check each hop against SearchPreviewPolicy.
 */
package com.daltezo.tabstudio

import android.net.Uri
import android.webkit.WebResourceResponse
import java.io.ByteArrayInputStream
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import okhttp3.CacheControl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

class SearchPreviewClient {
    /**
     * Slots are taken with tryAcquire, so a fifth concurrent request gets 429 at once instead of
     * waiting.
     */
    private val slots = Semaphore(4)
    private val client = OkHttpClient.Builder()
        .cache(null)
        .followRedirects(false)
        .followSslRedirects(false)
        .callTimeout(7, TimeUnit.SECONDS)
        .connectTimeout(4, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.SECONDS)
        .build()

    fun response(uri: Uri, method: String): WebResourceResponse? {
        if (uri.path !in setOf("/assets/www/search-preview", "/assets/www/search-metadata")) return null
        // A non-GET request short-circuits before tryAcquire, so no slot is taken and nothing
        // needs releasing; this return sits outside the try for the same reason.
        if (method != "GET" || !slots.tryAcquire()) return reply(429)
        return try {
            val key = if (uri.path == "/assets/www/search-metadata") "q" else "url"
            // The names must be exactly the one expected key, and it must appear once:
            // "?url=a&url=b" has the right name set but two values, so it gets 400.
            if (uri.queryParameterNames != setOf(key) || uri.getQueryParameters(key).size != 1) return reply(400)
            val value = uri.getQueryParameter(key) ?: return reply(400)
            if (key == "q") metadata(value) else image(value)
        } catch (e: Exception) { reply(502) } finally { slots.release() }
    }

    private fun request(url: String) = Request.Builder().url(url)
        .header("User-Agent", "Songuno/0.1.107 (https://app-site.example)")
        .cacheControl(CacheControl.Builder().noStore().noCache().build())
        .build()

    private fun metadata(query: String): WebResourceResponse {
        // A one-character query or one containing control characters is rejected before any
        // network call.
        if (query.length !in 2..200 || query.any(Char::isISOControl)) return reply(400)
        val url = "https://itunes.apple.com/search".toHttpUrl().newBuilder()
            .addQueryParameter("term", query).addQueryParameter("entity", "song")
            .addQueryParameter("media", "music").addQueryParameter("country", "US")
            .addQueryParameter("limit", "100").build()
        return client.newCall(request(url.toString())).execute().use { response ->
            if (!response.isSuccessful) return@use reply(502)
            val body = response.body ?: return reply(502)
            val buffer = body.source()
            // Being able to buffer more than 1 MiB means the body is too large.
            if (buffer.request(1_048_577)) return reply(413)
            val results = JSONObject(buffer.readUtf8()).optJSONArray("results") ?: return reply(502)
            val clean = JSONArray()
            // At most 100 entries are read even if the array is longer; entries whose kind is not
            // "song" are skipped.
            for (i in 0 until minOf(100, results.length())) {
                val item = results.optJSONObject(i) ?: continue
                if (item.optString("kind") != "song") continue
                clean.put(JSONObject().apply {
                    // Only these keys are copied, and each value is turned into a string cut to
                    // 2048 characters, so numeric ids reach the page as strings.
                    for (key in listOf("trackId", "trackName", "artistName", "collectionName", "trackTimeMillis", "artworkUrl100", "trackViewUrl")) {
                        if (item.has(key)) put(key, item.get(key).toString().take(2048))
                    }
                })
            }
            reply(200, "application/json", JSONObject().put("results", clean).toString().toByteArray(Charsets.UTF_8))
        }
    }

    private fun image(imageUrl: String): WebResourceResponse {
        if (!SearchPreviewPolicy.image(imageUrl)) return reply(400)
        var current = imageUrl
        // A single 7-second budget covers all hops, not each one.
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(7)
        // Redirects are followed manually so every hop can be checked against the policy.
        repeat(5) {
            val remainingNanos = deadline - System.nanoTime()
            if (remainingNanos <= 0) return reply(504)
            val call = client.newCall(request(current))
            // Each call only gets the time left, so a slow first hop shortens the later ones.
            call.timeout().timeout(remainingNanos, TimeUnit.NANOSECONDS)
            val result = call.execute().use { response ->
                if (response.code in setOf(301, 302, 303, 307, 308)) {
                    val next = response.header("Location") ?: return@use reply(502)
                    val resolved = current.toHttpUrl().resolve(next)?.toString() ?: return@use reply(502)
                    if (!SearchPreviewPolicy.redirect(resolved)) return@use reply(400)
                    current = resolved
                    // Null tells the loop to fetch the resolved URL on the next pass.
                    return@use null
                }
                if (!response.isSuccessful) return@use reply(404)
                val buffer = response.body?.source() ?: return@use reply(502)
                // 262,145 is 256 KiB plus one byte, so being able to buffer it means the image is
                // too large.
                if (buffer.request(262_145)) return@use reply(413)
                val bytes = buffer.readByteArray()
                // The type comes from the bytes, not from the server's Content-Type, and anything
                // that is not JPEG, PNG or WebP gets 415.
                val mime = SearchPreviewPolicy.mime(bytes) ?: return@use reply(415)
                reply(200, mime, bytes)
            }
            if (result != null) return result
        }
        return reply(502)
    }

    private fun reply(status: Int, mime: String = "text/plain", bytes: ByteArray = ByteArray(0)) =
        WebResourceResponse(
            mime,
            if (mime.startsWith("image/")) null else "UTF-8",
            status,
            if (status == 200) "OK" else "Preview unavailable",
            mapOf(
                "Cache-Control" to "no-store, max-age=0",
                "Pragma" to "no-cache",
                "X-Content-Type-Options" to "nosniff"
            ),
            ByteArrayInputStream(bytes)
        )
}
