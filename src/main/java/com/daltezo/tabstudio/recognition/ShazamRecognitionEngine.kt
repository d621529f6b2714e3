/*
 * Runs one song-recognition session against ShazamKit. A developer token and a catalog query are
 * prepared in the background while PCM audio is read from a supplied input, and captured packets
 * are fed into the query once it is ready. The capture plan can trigger early match attempts
 * mid-capture, and every outcome reaches the caller only through the emit callback as
 * RecognitionEvent values. warmUp can cache a prepared query for the next recognize call, and a
 * mutex guards that cache; stop is called from another thread to stop the input being read.
 */
package com.daltezo.tabstudio.recognition

import android.os.SystemClock
import com.shazam.shazamkit.DeveloperTokenProvider
import com.shazam.shazamkit.MatchError
import com.shazam.shazamkit.MatchResult
import com.shazam.shazamkit.ShazamKit
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.math.min
import kotlinx.coroutines.*
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ShazamRecognitionEngine(
  private val tokenClient: ShazamTokenClient,
  private val networkAvailable: () -> Boolean,
) {
  /**
   * Builds the token client from an endpoint, and treats the network as always available unless a
   * check is given.
   */
  constructor(
    tokenEndpoint: String,
    networkAvailable: () -> Boolean = { true },
  ) : this(ShazamTokenClient(tokenEndpoint), networkAvailable)

  /**
   * Volatile because stop reads it from a different thread than recognize, which runs on
   * Dispatchers.IO; set when the input is created and cleared in finally.
   */
  @Volatile private var currentInput: RecognitionPcmInput? = null
  /**
   * Only read or written while preparationMutex is held.
   */
  private var prepared: ReadyQuery? = null
  private val preparationMutex = Mutex()

  private data class ReadyQuery(
    val token: String,
    val query: ShazamCatalogMatcher.PreparedQuery,
  )

  /**
   * Reuses the cached query only if it was built with the token that is valid now; otherwise
   * prepares a new one. With consumeOnStart the cache is emptied, so a query that will receive
   * audio is never handed out twice, while warm-up leaves it cached.
   */
  private suspend fun prepareQuery(consumeOnStart: Boolean): ReadyQuery {
    return preparationMutex.withLock {
      val token = tokenClient.validToken()
      val ready = prepared?.takeIf { it.token == token }
        ?: ReadyQuery(token, ShazamCatalogMatcher.prepare(token))
      prepared = if (consumeOnStart) null else ready
      ready
    }
  }

  /**
   * Does nothing offline; the result is dropped, but the query stays cached for the next
   * recognize.
   */
  suspend fun warmUp() = withContext(Dispatchers.IO) {
    if (networkAvailable()) prepareQuery(consumeOnStart = false)
  }

  suspend fun recognize(
    inputFactory: () -> RecognitionPcmInput,
    emit: (RecognitionEvent) -> Unit,
  ) = withContext(Dispatchers.IO) {
    // supervisorScope keeps a failed async child from cancelling the session; its failure surfaces
    // on await and lands in the catch below.
    supervisorScope {
      var input: RecognitionPcmInput? = null
      var queryDeferred: Deferred<ReadyQuery>? = null
      var earlyOutcomeDeferred: Deferred<MatchResult>? = null
      var earlyOutcome: MatchResult? = null
      emit(RecognitionEvent(status = "preparing", message = "Connecting securely to ShazamKit..."))
      try {
        if (!networkAvailable()) {
          emit(RecognitionEvent(status = "error", message = RecognitionNetwork.CHECK_CONNECTION))
          return@supervisorScope
        }
        // Token fetch and query preparation run alongside capture, so listening does not wait for
        // the network.
        queryDeferred = async(Dispatchers.IO) { prepareQuery(consumeOnStart = true) }
        // This catalog is only read for its query duration limits; it never requests a token.
        val limitsProbe = ShazamKit.createShazamCatalog(
          DeveloperTokenProvider {
            error("Metadata-only catalog cannot request a token.")
          },
        )
        val capturePlan = RecognitionCapturePlan(
          minimumSignatureMs = limitsProbe.minimumQuerySignatureDurationInMs,
          maximumSignatureMs = limitsProbe.maximumQuerySignatureDurationInMs,
        )
        val targetDurationMs = capturePlan.captureDurationMs
        // Holds packets captured before the query is ready; they are flushed in capture order.
        val pending = ArrayDeque<PcmStreamPacket>()
        if (!networkAvailable()) {
          emit(RecognitionEvent(status = "error", message = RecognitionNetwork.CHECK_CONNECTION))
          return@supervisorScope
        }
        // Published so stop can reach this input.
        input = inputFactory().also { currentInput = it }
        input.start()
        emit(RecognitionEvent(status = "listening", message = "Listening for a song..."))

        val buffer = ByteArray(input.readBufferSize)
        var lastLevelAt = 0L
        var lastConnectionCheckAt = 0L
        val tracker = PcmStreamTracker(
          sampleRateHz = RecognitionAudioInputs.SAMPLE_RATE,
        )
        // A wall-clock cap: with a 12000 ms target, reading stops after 18000 ms even if fewer
        // than 12000 ms of audio were accepted, for example when reads keep returning 0.
        val captureDeadline = SystemClock.elapsedRealtime() + targetDurationMs +
          CAPTURE_GRACE_MS
        var query: ShazamCatalogMatcher.PreparedQuery? = null
        while (tracker.durationMs < targetDurationMs) {
          if (SystemClock.elapsedRealtime() >= captureDeadline) break
          // Check for cancellation between blocking reads.
          ensureActive()
          val bytesRead = input.read(buffer)
          // A negative count is an audio error code; the exception ends the session through the
          // generic catch.
          if (bytesRead < 0) throw IllegalStateException("Android audio read failed with code $bytesRead.")
          if (bytesRead == 0) continue

          // Caps accepted bytes so the tracker never passes the target; if 500 bytes remain and
          // 3200 were read, only 500 are accepted.
          val allowedBytes = min(bytesRead, tracker.bytesRemaining(targetDurationMs))
          val packet = tracker.accept(buffer, allowedBytes)
          val now = SystemClock.elapsedRealtime()
          // Network is polled at most once a second; a loss throws and is reported as a connection
          // error.
          if (now - lastConnectionCheckAt >= 1000) {
            if (!networkAvailable()) throw IOException("Recognition connection was lost.")
            lastConnectionCheckAt = now
          }
          // Level events are throttled to one per 32 ms.
          if (now - lastLevelAt >= LEVEL_INTERVAL_MS) {
            emit(RecognitionEvent(status = "level", audioLevel = tracker.level))
            lastLevelAt = now
          }
          packet?.let(pending::addLast)

          // await does not suspend here because the job is complete; if preparation failed, it
          // rethrows and ends the session.
          if (query == null && queryDeferred.isCompleted) {
            query = queryDeferred.await().query
          }
          val activeQuery = query
          if (activeQuery != null) {
            while (pending.isNotEmpty()) {
              pending.removeFirst().let { activeQuery.append(it.audio, it.timestampMs) }
            }
          }
          // Collects a finished early result without blocking the read loop.
          if (earlyOutcomeDeferred?.isCompleted == true) {
            earlyOutcome = earlyOutcomeDeferred.await()
            earlyOutcomeDeferred = null
            if (earlyOutcome is MatchResult.NoMatch) {
              // An early no-match keeps listening for more audio.
              emit(RecognitionEvent(status = "listening", message = "Still listening for a clearer match..."))
            }
          }
          // A match or an error from an early query ends the capture.
          if (earlyOutcome != null && earlyOutcome !is MatchResult.NoMatch) break
          // A new early query starts only if there is no conclusive result yet, the query is
          // ready, this read produced a packet, and no early query is in flight.
          if (
            (earlyOutcome == null || earlyOutcome is MatchResult.NoMatch) &&
            activeQuery != null &&
            packet != null &&
            earlyOutcomeDeferred == null &&
            capturePlan.shouldQuery(tracker.durationMs)
          ) {
            // Take the signature now so the early query covers exactly the audio captured so far.
            val snapshot = activeQuery.signature()
            // Records how much audio that query covered; the final step uses this to judge whether
            // an early no-match is still current.
            capturePlan.didQuery(tracker.durationMs)
            earlyOutcomeDeferred = async(Dispatchers.IO) { activeQuery.match(snapshot) }
          }
        }

        // Failures from stopping are ignored; the input is released in finally.
        runCatching { input.stop() }
        // Throws if cancelled, so no result is reported after cancellation.
        ensureActive()
        // If the query never became ready during capture, waits for it now and flushes every
        // buffered packet into it.
        val finalQuery = query ?: queryDeferred.await().query.also { prepared ->
          while (pending.isNotEmpty()) {
            pending.removeFirst().let { prepared.append(it.audio, it.timestampMs) }
          }
        }

        if (!tracker.hasSignal) {
          emit(
            RecognitionEvent(
              status = "no_match",
              message = "No audio was received. Play music near the microphone and check microphone access.",
            ),
          )
          return@supervisorScope
        }
        // Audio shorter than the SDK minimum is reported as too little audio rather than sent for
        // matching.
        if (tracker.durationMs < limitsProbe.minimumQuerySignatureDurationInMs) {
          emit(
            RecognitionEvent(
              status = "no_match",
              message = "Not enough audio was received. Try again while the song is playing clearly.",
            ),
          )
          return@supervisorScope
        }

        if (earlyOutcome == null || earlyOutcome is MatchResult.NoMatch) {
          emit(RecognitionEvent(status = "analyzing", message = "Finding your song..."))
        }
        // Waits up to 15 s in total; a timeout yields null, which is reported as a connection
        // problem.
        val outcome = withTimeoutOrNull(RESULT_WAIT_MS) {
          // An in-flight early query is awaited first. If an early query at 8000 ms returned
          // NoMatch and capture went on to 12000 ms, then 12000 > 8000, so the full signature is
          // matched again.
          val boundedOutcome = earlyOutcomeDeferred?.await() ?: earlyOutcome
          if (
            boundedOutcome != null &&
            // An early no-match only counts if no audio was captured after that query;
            // otherwise the full capture is matched again.
            (boundedOutcome !is MatchResult.NoMatch || tracker.durationMs <= capturePlan.lastQueryAudioMs)
          ) boundedOutcome
          else finalQuery.match(finalQuery.signature())
        }
        when (outcome) {
          is MatchResult.Match -> {
            // Only the first matched item is used; an empty list is treated as no match.
            val item = outcome.matchedMediaItems.firstOrNull()
            emit(
              if (item == null) {
                RecognitionEvent(
                  status = "no_match",
                  message = "No confident match found. Try a clearer part of the song.",
                )
              } else {
                RecognitionEvent(
                  status = "match",
                  song = RecognizedSong(
                    title = item.title?.takeIf(String::isNotBlank) ?: "Unknown song",
                    artist = item.artist?.takeIf(String::isNotBlank) ?: "Unknown artist",
                    subtitle = item.subtitle.orEmpty(),
                    artworkUrl = item.artworkURL?.toString().orEmpty(),
                    appleMusicUrl = item.appleMusicURL?.toString().orEmpty(),
                    youtubeMusicUrl = item.videoURL?.toString()
                      ?.takeIf { link ->
                        link.contains("youtube.com") || link.contains("youtu.be")
                      }
                      .orEmpty(),
                    spotifyUrl = item.webURL?.toString().orEmpty(),
                  ),
                )
              },
            )
          }
          is MatchResult.NoMatch -> emit(
            if (!networkAvailable()) {
              RecognitionEvent(status = "error", message = RecognitionNetwork.CHECK_CONNECTION)
            } else {
              RecognitionEvent(
                status = "no_match",
                message = "No confident match found. Try a clearer part of the song.",
              )
            },
          )
          is MatchResult.Error -> {
            val error = outcome.exception
            // UNAUTHORIZED also clears the token client, and its message falls to the else branch
            // with the enum name.
            if (error.matchError == MatchError.UNAUTHORIZED) tokenClient.clear()
            emit(
              RecognitionEvent(
                status = "error",
                message = when (error.matchError) {
                  MatchError.MATCH_ATTEMPT_FAILED -> RecognitionNetwork.CHECK_CONNECTION
                  MatchError.INVALID_SIGNATURE,
                  MatchError.INVALID_SIGNATURE_DURATION,
                  -> "The audio sample could not be matched. Try a clearer part of the song."
                  else -> "ShazamKit error: ${error.matchError}"
                },
              ),
            )
          }
          null -> emit(
            RecognitionEvent(
              status = "error",
              message = RecognitionNetwork.CHECK_CONNECTION,
            ),
          )
        }
      } catch (cancelled: CancellationException) {
        // Reports stopped, then rethrows so coroutine cancellation still completes.
        emit(RecognitionEvent(status = "stopped"))
        throw cancelled
      } catch (error: Exception) {
        val message = error.message?.takeIf(String::isNotBlank) ?: "ShazamKit could not recognize this song."
        // Errors thrown outside a MatchResult are checked for UNAUTHORIZED by case-insensitive
        // text.
        if (message.contains("UNAUTHORIZED", ignoreCase = true)) tokenClient.clear()
        emit(
          RecognitionEvent(
            status = "error",
            message = when {
              !networkAvailable() || RecognitionNetwork.isConnectionFailure(error) ->
                RecognitionNetwork.CHECK_CONNECTION
              else -> message
            },
          ),
        )
      } finally {
        // Runs on every exit, including early returns before any input exists, when input is still
        // null.
        earlyOutcomeDeferred?.cancel()
        queryDeferred?.cancel()
        currentInput = null
        input?.stopAndRelease()
      }
    }
  }

  /**
   * Only stops the input; recognize's finally performs the release.
   */
  fun stop() {
    currentInput?.let { input -> runCatching { input.stop() } }
  }

  private companion object {
    // Extra time allowed beyond the capture duration before reading stops.
    const val CAPTURE_GRACE_MS = 6_000L
    /**
     * Minimum gap between audio level events.
     */
    const val LEVEL_INTERVAL_MS = 32L
    const val LOG_TAG = "TabStudioRecognition"
    /**
     * Upper bound on waiting for the final match result after capture.
     */
    const val RESULT_WAIT_MS = 15_000L
  }
}
