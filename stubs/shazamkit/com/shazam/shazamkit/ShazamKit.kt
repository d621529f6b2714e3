/*
 * Stand-in for the ShazamKit Android SDK (com.shazam.shazamkit), which no registry here serves.
 * Only the members the app calls exist. The signature is computed from the PCM it is given (its
 * length and its pitch, from zero crossings); Session.match looks that pitch up in catalog.tsv
 * beside this file. It is not the real SDK and knows no real songs.
 */
package com.shazam.shazamkit

import java.net.URL
import kotlin.math.abs

enum class AudioSampleRateInHz(val hz: Int) { SAMPLE_RATE_48000(48_000) }

class DeveloperToken(val token: String)

fun interface DeveloperTokenProvider {
    fun provideDeveloperToken(): DeveloperToken
}

sealed class ShazamKitResult<out T> {
    class Success<T>(val data: T) : ShazamKitResult<T>()
    class Failure(val reason: Exception) : ShazamKitResult<Nothing>()
}

enum class MatchError { MATCH_ATTEMPT_FAILED, INVALID_SIGNATURE, INVALID_SIGNATURE_DURATION, UNAUTHORIZED }

class ShazamKitMatchException(val matchError: MatchError, message: String) : Exception(message)

class MatchedMediaItem(
    val title: String?,
    val artist: String?,
    val subtitle: String?,
    val artworkURL: URL?,
    val appleMusicURL: URL?,
    val videoURL: URL?,
    val webURL: URL?,
)

sealed class MatchResult {
    class Match(val matchedMediaItems: List<MatchedMediaItem>) : MatchResult()
    object NoMatch : MatchResult()
    class Error(val exception: ShazamKitMatchException) : MatchResult()
}

/** What the stand-in signs: how much audio it saw and its dominant pitch (0 for silence). */
class Signature(val durationInMs: Long, val pitchHz: Double)

class SignatureGenerator(private val sampleRate: Int) {
    private var samples = 0L
    private var crossings = 0L
    private var energy = 0.0
    private var last = 0

    fun append(data: ByteArray, length: Int, timestampMs: Long) {
        for (index in 0 until length - 1 step 2) {
            val sample = (data[index].toInt() and 0xff) or (data[index + 1].toInt() shl 8)
            if (samples > 0 && (sample >= 0) != (last >= 0)) crossings++
            energy += sample.toDouble() * sample
            last = sample
            samples++
        }
    }

    fun generateSignature(): Signature {
        val seconds = samples.toDouble() / sampleRate
        val loud = samples > 0 && energy / samples > QUIET
        return Signature((seconds * 1_000).toLong(), if (loud) crossings / 2.0 / seconds else 0.0)
    }

    private companion object {
        const val QUIET = 64.0 * 64.0
    }
}

class ShazamCatalog internal constructor(internal val tokenProvider: DeveloperTokenProvider) {
    val minimumQuerySignatureDurationInMs = 3_000L
    val maximumQuerySignatureDurationInMs = 12_000L
}

class Session internal constructor(private val catalog: ShazamCatalog) {
    suspend fun match(signature: Signature): MatchResult {
        val token = runCatching { catalog.tokenProvider.provideDeveloperToken().token }.getOrDefault("")
        if (token.isBlank()) return MatchResult.Error(ShazamKitMatchException(MatchError.UNAUTHORIZED, "UNAUTHORIZED"))
        if (signature.durationInMs < catalog.minimumQuerySignatureDurationInMs) {
            return MatchResult.Error(ShazamKitMatchException(MatchError.INVALID_SIGNATURE_DURATION, "Signature too short."))
        }
        val item = songs.firstOrNull { (pitch, _) -> abs(signature.pitchHz - pitch) <= pitch * 0.02 }?.second
        return if (item == null) MatchResult.NoMatch else MatchResult.Match(listOf(item))
    }

    private companion object {
        // pitch, title, artist, subtitle, artwork, Apple Music, video and web links, tab-separated.
        val songs = Session::class.java.getResourceAsStream("catalog.tsv")!!.bufferedReader().readLines()
            .filter { it.isNotBlank() && !it.startsWith("#") }
            .map { line ->
                val cells = line.split('\t')
                fun url(index: Int) = cells.getOrNull(index)?.takeIf(String::isNotBlank)?.let(::URL)
                cells[0].toDouble() to MatchedMediaItem(cells[1], cells[2], cells[3], url(4), url(5), url(6), url(7))
            }
    }
}

object ShazamKit {
    fun createSignatureGenerator(sampleRate: AudioSampleRateInHz): ShazamKitResult<SignatureGenerator> =
        ShazamKitResult.Success(SignatureGenerator(sampleRate.hz))

    fun createShazamCatalog(tokenProvider: DeveloperTokenProvider) = ShazamCatalog(tokenProvider)

    fun createSession(catalog: ShazamCatalog): ShazamKitResult<Session> = ShazamKitResult.Success(Session(catalog))
}
