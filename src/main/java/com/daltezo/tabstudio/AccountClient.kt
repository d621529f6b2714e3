package com.daltezo.tabstudio

import android.content.Context
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Sends the page's account requests to the account host and hands back the status and body text.
 */
class AccountClient(context: Context) {
    class Response(val status: Int, val body: String)

    private val client = OkHttpClient.Builder()
        .followRedirects(false)
        .callTimeout(15, TimeUnit.SECONDS)
        .build()

    fun request(route: String, body: String): Response {
        val base = BuildConfig.AUTH_BASE_URL.toHttpUrl()
        // A route that would leave the account host is refused.
        val url = (BuildConfig.AUTH_BASE_URL + route).toHttpUrlOrNull()
        if (!route.startsWith("/") || url == null || url.host != base.host || url.port != base.port) {
            return error(400, "Invalid account request.")
        }
        val request = Request.Builder().url(url)
            .post(body.toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()
        return try {
            client.newCall(request).execute().use { Response(it.code, it.body?.string().orEmpty()) }
        } catch (_: IOException) {
            error(503, "Check your connection.")
        }
    }

    private fun error(status: Int, message: String) = Response(status, JSONObject().put("error", message).toString())
}
