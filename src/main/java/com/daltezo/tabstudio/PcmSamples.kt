/*
 * Decodes little-endian 32-bit float PCM into a buffer the caller owns, up to 32 KiB or 8192
 * samples. Each sample is clamped to [-1, 1], and NaN or infinite values become 0. The result is
 * the sample count, or 0 for rejected input.
 */
package com.daltezo.tabstudio

import java.nio.ByteBuffer
import java.nio.ByteOrder

internal object PcmSamples {
    const val MAX_BYTES = 32 * 1024
    const val MAX_SAMPLES = MAX_BYTES / Float.SIZE_BYTES

    fun decodeInto(
        bytes: ByteArray,
        target: FloatArray,
    ): Int {
        // The byte count must be a multiple of 8, so 12 bytes (3 floats) are rejected. The target
        // must hold every sample, and nothing is written on rejection.
        if (bytes.isEmpty() ||
            bytes.size > MAX_BYTES ||
            bytes.size % 8 != 0 ||
            target.size < bytes.size / Float.SIZE_BYTES
        ) {
            return 0
        }
        val samples = bytes.size / Float.SIZE_BYTES
        ByteBuffer.wrap(bytes)
            .order(ByteOrder.LITTLE_ENDIAN)
            .asFloatBuffer()
            .get(target, 0, samples)
        repeat(samples) { index ->
            val value = target[index]
            // For example, 1.5 becomes 1.0 and NaN becomes 0.
            target[index] = if (value.isFinite()) value.coerceIn(-1f, 1f) else 0f
        }
        return samples
    }
}
