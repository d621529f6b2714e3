package com.daltezo.tabstudio

import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.net.http.WebSocket
import java.nio.file.Files
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionStage
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject
import stubs.StubServer

/** Debian's headless Chromium, driven over the DevTools protocol, with the stand-in hosts mapped to this machine. */
class Chromium : AutoCloseable {
    private val profile = Files.createTempDirectory("chromium").toFile()
    private val process = ProcessBuilder(
        "chromium", "--headless", "--no-sandbox", "--disable-gpu", "--disable-quic", "--no-first-run",
        "--disable-background-networking", "--disable-component-update", "--disable-sync", "--ignore-certificate-errors",
        "--host-resolver-rules=" + StubServer.hosts.joinToString(",") { "MAP $it 127.0.0.1" },
        "--remote-debugging-port=0", "--user-data-dir=$profile", "about:blank",
    ).redirectErrorStream(true).start()
    private val replies = ConcurrentHashMap<Int, CompletableFuture<JSONObject>>()
    private val ids = AtomicInteger()
    private val socket: WebSocket

    init {
        val output = process.inputStream.bufferedReader()
        val endpoint = generateSequence { output.readLine() }.first { it.startsWith("DevTools listening on ") }
        thread(isDaemon = true) { output.forEachLine {} }
        val http = HttpClient.newHttpClient()
        val list = http.send(
            HttpRequest.newBuilder(URI("http://127.0.0.1:${URI(endpoint.substringAfter(" on ")).port}/json/list")).build(),
            HttpResponse.BodyHandlers.ofString(),
        ).body()
        val page = JSONArray(list).let { targets -> (0 until targets.length()).map(targets::getJSONObject) }.first { it.getString("type") == "page" }
        socket = http.newWebSocketBuilder().buildAsync(URI(page.getString("webSocketDebuggerUrl")), object : WebSocket.Listener {
            private val text = StringBuilder()
            override fun onText(socket: WebSocket, data: CharSequence, last: Boolean): CompletionStage<*>? {
                text.append(data)
                if (last) {
                    val message = JSONObject(text.toString())
                    text.setLength(0)
                    if (message.has("id")) replies.remove(message.getInt("id"))?.complete(message)
                }
                socket.request(1)
                return null
            }
        }).join()
    }

    private fun call(method: String, params: JSONObject): JSONObject {
        val id = ids.incrementAndGet()
        val reply = CompletableFuture<JSONObject>().also { replies[id] = it }
        socket.sendText(JSONObject().put("id", id).put("method", method).put("params", params).toString(), true)
        return reply.get(20, TimeUnit.SECONDS).getJSONObject("result")
    }

    /** The value of a page expression; a promise is awaited. */
    fun evaluate(expression: String): Any? = call(
        "Runtime.evaluate",
        JSONObject().put("expression", expression).put("returnByValue", true).put("awaitPromise", true),
    ).getJSONObject("result").opt("value")

    fun open(url: String) {
        call("Page.navigate", JSONObject().put("url", url))
        val deadline = System.currentTimeMillis() + 20_000
        while (evaluate("location.href === ${JSONObject.quote(url)} && document.readyState === 'complete'") != true) {
            check(System.currentTimeMillis() < deadline) { "$url did not load" }
            Thread.sleep(50)
        }
    }

    override fun close() {
        process.destroy()
        process.waitFor(5, TimeUnit.SECONDS)
        profile.deleteRecursively()
    }

    companion object {
        fun asset(name: String) = File("src/main/assets/$name").readText()
    }
}
