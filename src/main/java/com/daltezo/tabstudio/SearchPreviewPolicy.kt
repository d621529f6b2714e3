/*
 * Decides which URLs the preview client may fetch and which bytes count as images. image() and
 * redirect() both first pass the string through uri(), which requires https on the default port
 * with no user info, query, fragment, percent escapes or backslashes, and an already-normalized
 * path. redirect() accepts everything image() does, plus archive.org file paths keyed by a
 * MusicBrainz-style id.
 */
package com.daltezo.tabstudio

import java.net.URI

object SearchPreviewPolicy {
    fun image(value: String): Boolean {
        val uri = uri(value) ?: return false
        val host = uri.host?.lowercase() ?: return false
        // The regex must match the whole raw path, so "/release/<id>/front-250.jpg" fails.
        return (host == "coverartarchive.org" && Regex("/release/$uuid/front-250").matches(uri.rawPath ?: "")) ||
            (host.endsWith(".mzstatic.com") && uri.rawPath?.startsWith("/image/thumb/") == true &&
                Regex(".*/(?:100|160)x(?:100|160)bb\\.(?:jpg|png|webp)").matches(uri.rawPath ?: ""))
    }

    fun redirect(value: String): Boolean {
        if (image(value)) return true
        val uri = uri(value) ?: return false
        return (uri.host == "archive.org" || uri.host?.endsWith(".archive.org") == true) &&
            Regex("/(?:download|[0-9]+/items)/mbid-$uuid/[^/]+\\.(?:jpg|jpeg|png|webp)", RegexOption.IGNORE_CASE)
                .matches(uri.rawPath ?: "")
    }

    // Detects the image type from its leading magic bytes.
    fun mime(bytes: ByteArray): String? = when {
        bytes.size >= 3 && bytes[0] == 0xff.toByte() && bytes[1] == 0xd8.toByte() && bytes[2] == 0xff.toByte() -> "image/jpeg"
        bytes.size >= 8 && bytes.copyOfRange(0, 8).contentEquals(byteArrayOf(0x89.toByte(), 80, 78, 71, 13, 10, 26, 10)) -> "image/png"
        bytes.size >= 12 && bytes.decodeToString(0, 4) == "RIFF" && bytes.decodeToString(8, 12) == "WEBP" -> "image/webp"
        else -> null
    }

    private fun uri(value: String): URI? {
        val uri = runCatching { URI(value) }.getOrNull() ?: return null
        return uri.takeIf {
            value.length <= 2048 && it.scheme == "https" && it.rawUserInfo == null &&
            it.host != null && it.rawPath != null && it.port in setOf(-1, 443) &&
            it.rawFragment == null && it.rawQuery == null && it.rawPath == it.normalize().rawPath &&
            !it.rawPath.contains('%') && !value.contains('\\')
        }
    }

    /**
     * Hex groups of 8-4-4-4-12 characters in either case.
     */
    private const val uuid = "[a-fA-F0-9]{8}(?:-[a-fA-F0-9]{4}){3}-[a-fA-F0-9]{12}"
}
