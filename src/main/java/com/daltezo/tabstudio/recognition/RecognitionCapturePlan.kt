/*
 * Decides when growing captured audio should be sent for recognition. The first query is at 3 s,
 * later ones come on 4 s boundaries, and capture is capped at 12 s, all within the given signature
 * limits. Callers poll shouldQuery and report each query through didQuery.
 */
package com.daltezo.tabstudio.recognition

class RecognitionCapturePlan(
    minimumSignatureMs: Long,
    maximumSignatureMs: Long,
) {
    init {
        require(minimumSignatureMs > 0L && maximumSignatureMs >= minimumSignatureMs)
    }

    val captureDurationMs = MAX_CAPTURE_DURATION_MS
        .coerceIn(minimumSignatureMs, maximumSignatureMs)
    var lastQueryAudioMs = 0L
        private set
    private var nextQueryAudioMs = EARLY_QUERY_DURATION_MS
        .coerceIn(minimumSignatureMs, captureDurationMs)

    fun shouldQuery(audioMs: Long): Boolean =
        audioMs >= nextQueryAudioMs && audioMs > lastQueryAudioMs

    fun didQuery(audioMs: Long) {
        require(shouldQuery(audioMs) && audioMs <= captureDurationMs)
        lastQueryAudioMs = audioMs
        // Rounds up to the next 4 s step: a query at 3000 sets 4000, then 8000, then 12000. A
        // query at 12000 gives 16000, which is clamped back to 12000.
        nextQueryAudioMs = (((audioMs / QUERY_STEP_MS) + 1L) * QUERY_STEP_MS)
            .coerceAtMost(captureDurationMs)
    }

    private companion object {
        const val EARLY_QUERY_DURATION_MS = 3_000L
        const val QUERY_STEP_MS = 4_000L
        const val MAX_CAPTURE_DURATION_MS = 12_000L
    }
}
