/*
 * Plays stereo float PCM for one session at a time through an AudioTrack. start spawns a streaming
 * thread that takes audio focus, builds the track and drains a bounded queue that write fills with
 * Base64-decoded chunks. position reports progress as JSON, and stop ends the session. The Session
 * object is the state shared between caller threads and the streaming thread, and every call names
 * a session id so calls for a replaced session are refused.
 */
package com.daltezo.tabstudio

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.os.Process
import android.util.Base64
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max
import org.json.JSONObject

class GuitarProAudioOutput(context: Context) {
  private val audioManager = context.getSystemService(AudioManager::class.java)!!
  private val attributes =
    AudioAttributes.Builder()
      .setUsage(AudioAttributes.USAGE_MEDIA)
      .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
      .build()

  @Volatile
  private var session: Session? = null

  /**
   * active starts true and is only ever set to false, by stop or by the streaming thread's
   * cleanup, and both sides check it before doing more work.
   */
  private class Session(
    val id: String,
    val rate: Int,
  ) {
    val active = AtomicBoolean(true)
    val chunks = ArrayBlockingQueue<ByteArray>(ChunkLimit)
    @Volatile var error = ""
    @Volatile var track: AudioTrack? = null
    @Volatile var writtenFrames = 0L
    var thread: Thread? = null
  }

  @Synchronized
  fun start(id: String, rate: Int): Boolean {
    // Accepts only ids of 1 to 80 characters and the two listed rates; the previous session is
    // stopped first so only one session is current.
    if (id.length !in 1..80 || rate !in intArrayOf(44_100, 48_000)) return false
    stop()
    val current = Session(id, rate)
    session = current
    val thread = Thread({ stream(current) }, "TabStudio-GP-Audio")
    thread.isDaemon = true
    thread.start()
    current.thread = thread
    return true
  }

  fun write(id: String, base64: String): Boolean {
    val current = session ?: return false
    // This runs without the lock, so the volatile session is read once and every check uses that
    // same snapshot.
    if (current.id != id || !current.active.get() || base64.length !in 8..MaxBase64Chars) return false
    val bytes = runCatching { Base64.decode(base64, Base64.NO_WRAP) }.getOrNull() ?: return false
    // Each chunk must hold whole stereo float frames of 8 bytes each, so a 16-byte chunk carries
    // two frames; offer never blocks and returns false once 64 chunks are queued.
    return bytes.isNotEmpty() && bytes.size % 8 == 0 && bytes.size <= PcmSamples.MAX_BYTES &&
      current.chunks.offer(bytes)
  }

  fun position(id: String): String {
    val current = session
    if (current == null || current.id != id) return "{\"active\":false,\"frames\":0}"
    return runCatching {
      val output = current.track
      JSONObject()
        .put("active", current.active.get())
        // The playback head position is an unsigned 32-bit counter.
        .put("frames", output?.playbackHeadPosition?.toLong()?.and(0xFFFFFFFFL) ?: 0L)
        .put("writtenFrames", current.writtenFrames)
        .put("bufferFrames", output?.bufferSizeInFrames ?: 0)
        .put("underruns", output?.underrunCount ?: 0)
        .put("error", current.error)
        .toString()
    }.getOrElse {
      // Reached if reading the track throws; a generic error is reported only while the session
      // still counts as active, otherwise the stored error is kept.
      JSONObject()
        .put("active", false)
        .put("frames", 0)
        .put("error", if (current.active.get()) "Audio output unavailable" else current.error)
        .toString()
    }
  }

  /**
   * Synchronized with start so a stop cannot interleave with session replacement; clearing session
   * and active makes write and the streaming loop refuse further work, and the interrupt wakes the
   * loop out of its poll.
   */
  @Synchronized
  fun stop(id: String? = null) {
    val current = session ?: return
    if (id != null && current.id != id) return
    session = null
    current.active.set(false)
    current.chunks.clear()
    runCatching { current.track?.pause() }
    current.thread?.interrupt()
  }

  private fun stream(current: Session) {
    var output: AudioTrack? = null
    var focus: AudioFocusRequest? = null
    try {
      Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO)
      if (!current.active.get()) return
      // A negative focus change is a loss of focus, which ends this session only if it is still
      // the current one.
      focus =
        AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
          .setAudioAttributes(attributes)
          .setWillPauseWhenDucked(true)
          .setOnAudioFocusChangeListener({ change ->
            if (change < 0) stop(current.id)
          })
          .build()
      if (audioManager.requestAudioFocus(focus) !=
          AudioManager.AUDIOFOCUS_REQUEST_GRANTED
      ) {
        throw IllegalStateException("Audio focus unavailable")
      }
      if (!current.active.get()) return
      val format =
        AudioFormat.Builder()
          .setSampleRate(current.rate)
          .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
          .setEncoding(AudioFormat.ENCODING_PCM_FLOAT)
          .build()
      val minimum =
        AudioTrack.getMinBufferSize(
          current.rate,
          AudioFormat.CHANNEL_OUT_STEREO,
          AudioFormat.ENCODING_PCM_FLOAT,
        )
      if (minimum <= 0) throw IllegalStateException("Unsupported audio format")
      // The buffer is the larger of four minimum buffers and one second of audio: at 48,000 Hz
      // that is 48,000 × 4 bytes × 2 channels, or 384,000 bytes.
      output =
        AudioTrack.Builder()
          .setAudioAttributes(attributes)
          .setAudioFormat(format)
          .setTransferMode(AudioTrack.MODE_STREAM)
          .setPerformanceMode(AudioTrack.PERFORMANCE_MODE_NONE)
          .setBufferSizeInBytes(max(minimum * 4, current.rate * 4 * 2))
          .build()
      if (output.state != AudioTrack.STATE_INITIALIZED) {
        throw IllegalStateException("Audio output not initialized")
      }
      current.track = output
      val pcm = FloatArray(PcmSamples.MAX_SAMPLES)
      var started = false
      while (current.active.get()) {
        // On a timeout the loop just re-checks active, so a stop is noticed within 200 ms even
        // without an interrupt.
        val bytes = current.chunks.poll(200, TimeUnit.MILLISECONDS) ?: continue
        val count = PcmSamples.decodeInto(bytes, pcm)
        if (count <= 0) throw IllegalStateException("Invalid instrument audio buffer")
        var offset = 0
        while (offset < count && current.active.get()) {
          val written =
            output.write(pcm, offset, count - offset, AudioTrack.WRITE_BLOCKING)
          if (written <= 0) throw IllegalStateException("Audio write failed: $written")
          offset += written
          // Two interleaved stereo samples make one frame.
          current.writtenFrames += (written / 2).toLong()
          // Start playback once about 200 ms of audio has been queued.
          if (!started && current.writtenFrames >= current.rate / 5) {
            // A stop can land during the blocking write, and calling play after it would resume a
            // track that stop already paused.
            if (!current.active.get()) break
            output.play()
            started = true
          }
        }
      }
    } catch (error: Exception) {
      // Exceptions after a stop, such as the InterruptedException from poll, are not recorded
      // because the session was ended on purpose.
      if (current.active.get()) {
        current.error = error.message ?: "Audio output failed"
      }
    } finally {
      // Cleanup runs on every exit path; each track call is wrapped separately so one failure
      // cannot skip release or abandoning focus.
      current.active.set(false)
      current.track = null
      runCatching { output?.pause() }
      runCatching { output?.flush() }
      runCatching { output?.release() }
      focus?.let(audioManager::abandonAudioFocusRequest)
      current.chunks.clear()
    }
  }

  private companion object {
    const val ChunkLimit = 64
    const val MaxBase64Chars = 65_536
  }
}
