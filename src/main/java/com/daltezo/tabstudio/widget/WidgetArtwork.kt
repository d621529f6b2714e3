/*
 * Downloads artwork for the recognition widget in the background and caches one rounded 192-pixel
 * square bitmap, keyed by its URL. A caller invokes get synchronously. It returns the cached
 * bitmap when the URL matches. Otherwise it cancels any earlier load, launches loadArtwork and
 * returns null; once that load succeeds, the widget provider's refresh is called so a later get
 * can find the cached bitmap. All mutable fields are guarded by this object's monitor, and
 * loadingUrl is the token a running load checks to learn whether a newer get has replaced it.
 */
package com.daltezo.tabstudio.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.os.SystemClock
import java.util.concurrent.TimeUnit
import kotlin.coroutines.cancellation.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import okio.Buffer

internal object WidgetArtwork {
    private const val SIZE = 192
    /**
     * Cap of 2 MiB, applied both to the declared Content-Length and to the bytes actually read.
     */
    private const val MAX_BYTES = 2 * 1024 * 1024L
    private var imageUrl = ""
    private var bitmap: Bitmap? = null
    private var loadingUrl = ""
    /**
     * failedUrl and failedAt hold the last failed URL and its elapsedRealtime stamp, used to block
     * retries for 60 seconds.
     */
    private var failedUrl = ""
    private var failedAt = 0L
    private var job: Job? = null
    /**
     * The in-flight HTTP call is kept so get can cancel it, because a blocking execute does not
     * stop when only the coroutine is cancelled.
     */
    private var call: Call? = null
    /**
     * SupervisorJob keeps one failed load from cancelling the scope for later loads.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Redirects are off, so only the URL that passed WidgetArtworkPolicy is contacted; a 3xx reply
     * is not successful and fetch returns null.
     */
    private val client = OkHttpClient.Builder()
        .followRedirects(false)
        .followSslRedirects(false)
        .callTimeout(6, TimeUnit.SECONDS)
        .connectTimeout(4, TimeUnit.SECONDS)
        .readTimeout(4, TimeUnit.SECONDS)
        .build()

    @Synchronized
    fun get(context: Context, url: String): Bitmap? {
        if (!WidgetArtworkPolicy.accepts(url)) return null
        if (imageUrl == url) return bitmap
        if (loadingUrl == url && job?.isActive == true) return null
        // Back-off example: a failure at 10 s makes a get at 40 s return null, while a get at 71 s
        // starts a new load.
        if (failedUrl == url && SystemClock.elapsedRealtime() - failedAt < 60_000L) return null
        job?.cancel()
        call?.cancel()
        // Only the application context is captured by the coroutine.
        val app = context.applicationContext
        // This is set before launch, so the check in fetch sees this URL as current.
        loadingUrl = url
        job = scope.launch { loadArtwork(app, url) }
        return null
    }

    private suspend fun loadArtwork(app: Context, url: String) {
        val cover = fetch(url)
        if (cover == null) {
            synchronized(this) {
                // A newer get changed loadingUrl, so this stale result records no failure.
                if (loadingUrl != url) return
                loadingUrl = ""
                failedUrl = url
                failedAt = SystemClock.elapsedRealtime()
            }
            return
        }
        // The cache is updated and the refresh is called on the main thread.
        withContext(Dispatchers.Main) {
            synchronized(this@WidgetArtwork) {
                imageUrl = url
                bitmap = cover
                failedUrl = ""
            }
            RecognitionWidgetProvider.refresh(app)
        }
    }

    /**
     * Returns null for any failure except cancellation, which is rethrown so the coroutine ends.
     */
    private suspend fun fetch(url: String): Bitmap? = runCatching {
        val request = Request.Builder().url(url).get().build()
        val activeCall = client.newCall(request)
        var posted = false
        try {
            synchronized(this) {
                // Superseded before the request was sent: posted stays false, so finally cancels
                // the unused call.
                if (loadingUrl != url) return@runCatching null
                call = activeCall
            }
            posted = true
            activeCall.execute().use { response ->
                if (!response.isSuccessful) return@runCatching null
                val body = response.body ?: return@runCatching null
                // contentLength is -1 when unknown; the read loop below still enforces the cap.
                if (body.contentLength() > MAX_BYTES) return@runCatching null
                val source = body.source()
                val buffer = Buffer()
                while (true) {
                    // Reads up to 64 KiB per step, so at most MAX_BYTES plus one chunk is buffered
                    // before rejection.
                    val read = source.read(buffer, 65_536L)
                    if (read == -1L) break
                    if (buffer.size > MAX_BYTES) return@runCatching null
                }
                decode(buffer.readByteArray())
            }
        } finally {
            if (posted) {
                // Cleared only if no newer fetch has already replaced the stored call.
                synchronized(this) { if (call === activeCall) call = null }
            } else {
                activeCall.cancel()
            }
        }
    }.getOrElse { error ->
        if (error is CancellationException || !coroutineContext.isActive) throw error
        null
    }

    /**
     * The first decode reads only the dimensions, to reject oversized images before allocating
     * pixels.
     */
    private fun decode(bytes: ByteArray): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        val width = bounds.outWidth
        val height = bounds.outHeight
        if (width !in 1..4096 || height !in 1..4096 || width.toLong() * height > 16_000_000L) return null
        var sample = 1
        // Example: for 1000x800, 800/2 and 800/4 are at least 192 but 800/8 is not, so sample is
        // 4; the decode is then about 250x200 and is centre-cropped to 200x200 at x 25.
        while (minOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= SIZE) sample *= 2
        val source = BitmapFactory.decodeByteArray(
            bytes,
            0,
            bytes.size,
            BitmapFactory.Options().apply { inSampleSize = sample },
        ) ?: return null
        val edge = minOf(source.width, source.height)
        val square = Bitmap.createBitmap(
            source,
            (source.width - edge) / 2,
            (source.height - edge) / 2,
            edge,
            edge,
        )
        val small = Bitmap.createScaledBitmap(square, SIZE, SIZE, true)
        val rounded = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = BitmapShader(small, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        }
        // The scaled square is drawn through a shader into a rounded rectangle with a 22-pixel
        // corner radius.
        Canvas(rounded).drawRoundRect(RectF(0f, 0f, SIZE.toFloat(), SIZE.toFloat()), 22f, 22f, paint)
        // createBitmap and createScaledBitmap can return their input unchanged, so only distinct
        // intermediates are recycled.
        if (small !== square) small.recycle()
        if (square !== source) square.recycle()
        source.recycle()
        return rounded
    }
}
