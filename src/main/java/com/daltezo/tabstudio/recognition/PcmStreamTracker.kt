package com.daltezo.tabstudio.recognition

import kotlin.math.abs

class PcmStreamPacket(val audio: ByteArray, val timestampMs: Long)

/**
 * Counts 16-bit little-endian mono PCM as it is accepted and measures its loudness.
 */
class PcmStreamTracker(private val sampleRateHz: Int) {
    private var samples = 0L

    val durationMs: Long get() = samples * 1_000L / sampleRateHz

    // Peak of the last accepted packet, 0 to 1.
    var level = 0f
        private set

    // Some accepted sample was louder than the silence threshold.
    var hasSignal = false
        private set

    // Bytes of whole samples still needed to reach targetMs.
    fun bytesRemaining(targetMs: Long): Int =
        ((targetMs * sampleRateHz / 1_000L - samples).coerceIn(0L, Int.MAX_VALUE / 2L) * 2L).toInt()

    fun accept(buffer: ByteArray, count: Int): PcmStreamPacket? {
        val bytes = count.coerceIn(0, buffer.size) and 1.inv()
        if (bytes == 0) return null
        val packet = PcmStreamPacket(buffer.copyOf(bytes), durationMs)
        var peak = 0
        for (index in 0 until bytes step 2) {
            val sample = (buffer[index].toInt() and 0xff) or (buffer[index + 1].toInt() shl 8)
            peak = maxOf(peak, abs(sample))
        }
        level = peak / 32_768f
        if (peak > SILENCE) hasSignal = true
        samples += bytes / 2
        return packet
    }

    private companion object {
        const val SILENCE = 64
    }
}
