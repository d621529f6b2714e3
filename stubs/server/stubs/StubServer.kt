/*
 * Stand-in for the outside HTTPS hosts the app names (token endpoints, the account host, the iTunes
 * search host, cover image hosts and the two tab provider sites). One MockWebServer on
 * 127.0.0.1:443 answers them all; stubs/hosts (jdk.net.hosts.file) points their names here, and a
 * trust store made at start lets the app's own clients trust its certificate. The app keeps its URLs.
 */
package stubs

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.util.concurrent.atomic.AtomicInteger
import javax.imageio.ImageIO
import okhttp3.Protocol
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

object StubServer {
    val hosts = File("stubs/hosts").readLines().flatMap { it.trim().split(Regex("\\s+")).drop(1) }
        .filter { it.isNotEmpty() && it != "localhost" }

    /** Tokens to hand out next; when empty a fresh "stub-token-N" is issued. */
    val tokens = ArrayDeque<String>()
    val tokenRequests = AtomicInteger()

    /** A made-up song list: track name, artist, album. */
    private val songs = listOf(
        Triple("Harbour Lights", "The Made-Up Band", "Test Album"),
        Triple("Harbour Lights (Live)", "The Made-Up Band", "Live Somewhere"),
        Triple("Paper Comets", "Nobody Real", "Second Record"),
    )

    private val server by lazy {
        val certificate = HeldCertificate.Builder().apply { hosts.forEach(::addSubjectAlternativeName) }.build()
        val store = KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setCertificateEntry("stub-server", certificate.certificate)
        }
        val file = File.createTempFile("stub-trust", ".p12").apply { deleteOnExit() }
        file.outputStream().use { store.store(it, "changeit".toCharArray()) }
        System.setProperty("javax.net.ssl.trustStore", file.path)
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        MockWebServer().apply {
            protocols = listOf(Protocol.HTTP_1_1)
            useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest) = answer(request)
            }
            start(InetAddress.getByName("127.0.0.1"), 443)
        }
    }

    /** The server's certificate chain is trusted from here on; call before any client is built. */
    fun start() {
        server
    }

    private fun answer(request: RecordedRequest): MockResponse {
        // The request line gives the path; the Host header names which stand-in host was asked.
        val name = request.getHeader("Host")?.substringBefore(':') ?: return MockResponse().setResponseCode(400)
        val url = request.requestUrl?.newBuilder()?.host(name)?.build() ?: return MockResponse().setResponseCode(400)
        val host = name.removePrefix("www.")
        val path = url.encodedPath
        return when {
            path == "/api/shazam-token" && (host == "app.example" || host == "recognition.example") -> {
                tokenRequests.incrementAndGet()
                val token = synchronized(tokens) { tokens.removeFirstOrNull() } ?: "stub-token-${tokenRequests.get()}"
                json(JSONObject().put("token", token).put("expiresIn", 3_600))
            }
            host == "app.example" && request.method == "POST" -> {
                val received = JSONObject(request.body.readUtf8())
                json(JSONObject().put("route", path).put("received", received))
                    .setHeadersDelay(received.optLong("delayMs"), java.util.concurrent.TimeUnit.MILLISECONDS)
            }
            host == "itunes.apple.com" && path == "/search" -> {
                val term = url.queryParameter("term").orEmpty().lowercase()
                val results = JSONArray()
                songs.forEachIndexed { index, (track, artist, album) ->
                    if (term.split(' ').all { "$track $artist".lowercase().contains(it) }) results.put(
                        JSONObject().put("kind", "song").put("trackId", 1_000 + index).put("trackName", track)
                            .put("artistName", artist).put("collectionName", album).put("trackTimeMillis", 200_000 + index)
                            .put("artworkUrl100", "https://is1-ssl.mzstatic.com/image/thumb/Music/$index/100x100bb.png")
                            .put("previewUrl", "https://audio.example/$index.m4a"),
                    )
                }
                json(JSONObject().put("resultCount", results.length()).put("results", results))
            }
            host.endsWith("mzstatic.com") && path.startsWith("/image/thumb/Text/") -> MockResponse().setBody("not an image")
            host.endsWith("mzstatic.com") && path.startsWith("/image/thumb/") -> image(0xF58220)
            // The all-zero release redirects to itself, for ever.
            host == "coverartarchive.org" && path.startsWith("/release/") -> MockResponse().setResponseCode(307).setHeader(
                "Location",
                if (path.contains("00000000-0000")) url.toString() else "https://archive.org/download/mbid-${path.split('/')[2]}/cover.png",
            )
            host == "archive.org" && path.startsWith("/download/mbid-") -> image(0x3366CC)
            host == "guitarprotabs.org" || host == "gprotab.net" -> TabSites.answer(host, url, songs)
            else -> MockResponse().setResponseCode(404)
        }
    }

    private fun json(body: JSONObject) = MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString())

    private fun image(color: Int): MockResponse {
        val picture = BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 200) for (y in 0 until 200) picture.setRGB(x, y, color)
        val bytes = ByteArrayOutputStream().also { ImageIO.write(picture, "png", it) }.toByteArray()
        return MockResponse().setHeader("Content-Type", "image/png").setBody(Buffer().write(bytes))
    }
}
