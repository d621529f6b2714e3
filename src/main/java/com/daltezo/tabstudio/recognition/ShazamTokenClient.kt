package com.daltezo.tabstudio.recognition

import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONException
import org.json.JSONObject

/**
 * Fetches a developer token from the endpoint, answered as {"token": ..., "expiresIn": seconds},
 * and reuses it until a minute before it expires.
 */
class ShazamTokenClient(private val endpoint: String) {
    private val client = OkHttpClient.Builder().callTimeout(10, TimeUnit.SECONDS).build()
    private var token: String? = null
    private var expiresAt = 0L

    @Synchronized
    fun validToken(): String {
        token?.takeIf { System.currentTimeMillis() < expiresAt }?.let { return it }
        val request = Request.Builder().url(endpoint).header("Accept", "application/json").build()
        return client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("Token request failed with HTTP ${response.code}.")
            try {
                val reply = JSONObject(response.body?.string().orEmpty())
                val value = reply.getString("token")
                expiresAt = System.currentTimeMillis() + (reply.optLong("expiresIn", 3_600L) - 60L) * 1_000L
                token = value
                value
            } catch (error: JSONException) {
                throw IOException("Invalid token response.", error)
            }
        }
    }

    @Synchronized
    fun clear() {
        token = null
        expiresAt = 0L
    }
}
