package com.daltezo.tabstudio.recognition

import org.json.JSONObject

/**
 * One step of a recognition as the page and the widget receive it.
 */
data class RecognitionEvent(
    val status: String,
    val message: String = "",
    val audioLevel: Float? = null,
    val song: RecognizedSong? = null,
) {
    // A match, no match or error ends a recognition.
    val isTerminal: Boolean get() = status == "match" || status == "no_match" || status == "error"

    fun toJson(): String = JSONObject()
        .put("status", status)
        .put("message", message)
        .apply {
            audioLevel?.let { put("audioLevel", it.toDouble()) }
            song?.let { put("song", it.toJson()) }
        }
        .toString()
}

data class RecognizedSong(
    val title: String,
    val artist: String,
    val subtitle: String,
    val artworkUrl: String,
    val appleMusicUrl: String,
    val youtubeMusicUrl: String,
    val spotifyUrl: String,
) {
    fun toJson(): JSONObject = JSONObject()
        .put("title", title)
        .put("artist", artist)
        .put("subtitle", subtitle)
        .put("artworkUrl", artworkUrl)
        .put("appleMusicUrl", appleMusicUrl)
        .put("youtubeMusicUrl", youtubeMusicUrl)
        .put("spotifyUrl", spotifyUrl)
}
