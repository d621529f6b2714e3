/*
 * Unit tests of the recognition rules, run on the plain JVM: when a capture plan queries, how the
 * PCM tracker counts bytes, time and signal, and which event types end a recognition.
 */
package com.daltezo.tabstudio.recognition

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RecognitionRulesTest {
    // Queries fall at 3 s, then on 4 s boundaries, capped at the capture length and never twice.
    @Test
    fun capturePlanQueriesEarlyThenEveryFourSeconds() {
        // The capture lasts as long as the maximum signature, 10 s.
        val plan = RecognitionCapturePlan(minimumSignatureMs = 3_000, maximumSignatureMs = 10_000)
        assertEquals(10_000, plan.captureDurationMs)
        assertFalse(plan.shouldQuery(2_999))
        assertTrue(plan.shouldQuery(3_000))
        plan.didQuery(3_000)
        // After the query at 3 s, the next one falls on a 4 s boundary, so 3.9 s is too early.
        assertFalse(plan.shouldQuery(3_900))
        plan.didQuery(4_000)
        assertFalse(plan.shouldQuery(7_999))
        plan.didQuery(8_000)
        assertFalse(plan.shouldQuery(9_999))
        plan.didQuery(10_000)
        // A query already made at 10 s is not repeated.
        assertFalse(plan.shouldQuery(10_000))
        assertEquals(10_000, plan.lastQueryAudioMs)
    }

    // The tracker counts whole samples only, never past the target, and hears silence as silence.
    @Test
    fun trackerCountsWholeSamplesAndSignal() {
        val tracker = PcmStreamTracker(sampleRateHz = 48_000)
        // At 48,000 samples per second and 2 bytes per sample, one second is 96,000 bytes.
        assertEquals(96_000, tracker.bytesRemaining(1_000))
        val silence = ByteArray(9_601)
        // 9,601 bytes give 9,600, because the odd byte is dropped so only whole samples count.
        // 9,600 bytes at 96 bytes per ms is 100 ms.
        val packet = tracker.accept(silence, silence.size)!!
        assertEquals(9_600, packet.audio.size)
        assertEquals(0, packet.timestampMs)
        assertEquals(100, tracker.durationMs)
        assertFalse(tracker.hasSignal)
        // A single byte holds no whole sample, so accept returns null.
        assertNull(tracker.accept(silence, 1))
        // Each sample is 0x4000 in little-endian order, which is 16,384 of a 32,768 full scale, so
        // the level reads 0.5.
        val loud = ByteArray(96_000) { if (it % 2 == 1) 0x40 else 0 }
        // bytesRemaining caps the read at the 1 s target; the packet is stamped at 100 ms and
        // nothing remains after it.
        assertEquals(100, tracker.accept(loud, tracker.bytesRemaining(1_000))!!.timestampMs)
        assertEquals(1_000, tracker.durationMs)
        assertEquals(0, tracker.bytesRemaining(1_000))
        assertEquals(0.5f, tracker.level)
        assertTrue(tracker.hasSignal)
    }

    @Test
    fun onlyResultsAndErrorsEndARecognition() {
        // Of the eight event types, only match, no_match and error are terminal; progress events
        // and stopped are not.
        assertEquals(
            listOf("match", "no_match", "error"),
            listOf("preparing", "listening", "level", "analyzing", "match", "no_match", "error", "stopped")
                .filter { RecognitionEvent(it).isTerminal },
        )
    }
}
