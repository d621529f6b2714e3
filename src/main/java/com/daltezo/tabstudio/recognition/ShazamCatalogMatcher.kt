/*
 * Builds ShazamKit catalog queries. prepare creates a 48 kHz signature generator and a catalog
 * session from a developer token, and throws IllegalStateException if either fails. PreparedQuery
 * appends PCM chunks, turns them into a signature and matches it, while match runs that whole
 * sequence for one buffer.
 */
package com.daltezo.tabstudio.recognition

import com.shazam.shazamkit.AudioSampleRateInHz
import com.shazam.shazamkit.DeveloperToken
import com.shazam.shazamkit.MatchResult
import com.shazam.shazamkit.Session
import com.shazam.shazamkit.ShazamKit
import com.shazam.shazamkit.ShazamKitResult
import com.shazam.shazamkit.Signature
import com.shazam.shazamkit.SignatureGenerator

object ShazamCatalogMatcher {
    suspend fun match(audio: ByteArray, token: String): MatchResult {
        // The buffer must be non-empty, hold whole 16-bit samples and fit within the 12 s limit.
        require(audio.isNotEmpty() && audio.size % 2 == 0 && audio.size <= MAX_SIGNATURE_BYTES)
        val query = prepare(token)
        // The whole buffer goes in as one chunk starting at time zero.
        query.append(audio, timestampMs = 0)
        return query.match(query.signature())
    }

    suspend fun prepare(token: String): PreparedQuery {
        val generator = when (
            val result = ShazamKit.createSignatureGenerator(
                AudioSampleRateInHz.SAMPLE_RATE_48000,
            )
        ) {
            is ShazamKitResult.Success -> result.data
            is ShazamKitResult.Failure -> error("Cannot prepare the audio signature.")
        }
        val catalog = ShazamKit.createShazamCatalog { DeveloperToken(token) }
        val session = when (val result = ShazamKit.createSession(catalog)) {
            is ShazamKitResult.Success -> result.data
            is ShazamKitResult.Failure -> error("Cannot connect to the recognition catalog.")
        }
        return PreparedQuery(generator, session)
    }

    class PreparedQuery(
        private val generator: SignatureGenerator,
        private val session: Session,
    ) {
        fun append(audio: ByteArray, timestampMs: Long) {
            // The byte count must be even because each 16-bit sample is two bytes.
            require(audio.isNotEmpty() && audio.size % 2 == 0 && timestampMs >= 0)
            generator.append(audio, audio.size, timestampMs)
        }

        fun signature(): Signature = generator.generateSignature()

        suspend fun match(signature: Signature): MatchResult = session.match(signature)
    }

    /**
     * 48000 samples/s × 2 bytes × 12 s = 1,152,000 bytes, the same 12 s cap that
     * RecognitionCapturePlan uses.
     */
    private const val MAX_SIGNATURE_BYTES = 48_000 * 2 * 12
}
