package com.daltezo.tabstudio.recognition

import android.media.AudioRecord

/**
 * The RecognitionPcmInput over an AudioRecord.
 */
class RecognitionAudioInput(
    private val record: AudioRecord,
    override val readBufferSize: Int,
) : RecognitionPcmInput {
    override fun start() = record.startRecording()

    override fun read(buffer: ByteArray): Int = record.read(buffer, 0, buffer.size)

    override fun stop() {
        if (record.recordingState == AudioRecord.RECORDSTATE_RECORDING) record.stop()
    }

    override fun stopAndRelease() {
        runCatching { stop() }
        record.release()
    }
}
