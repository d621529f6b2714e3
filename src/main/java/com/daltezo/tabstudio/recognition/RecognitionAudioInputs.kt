/*
 * Opens 48 kHz mono 16-bit PCM recorders and wraps each one with its read size in a
 * RecognitionAudioInput. Audio can come from the microphone or, through a MediaProjection, from
 * other apps' playback. Both paths check RECORD_AUDIO first, size buffers through readBufferSize
 * and report any SecurityException as the same permission error.
 */
package com.daltezo.tabstudio.recognition

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioPlaybackCaptureConfiguration
import android.media.AudioRecord
import android.media.MediaRecorder
import android.media.projection.MediaProjection
import android.os.Build
import androidx.annotation.RequiresApi

object RecognitionAudioInputs {
    /**
     * ShazamCatalogMatcher hard-codes the same 48 kHz rate, so the two values must change
     * together.
     */
    const val SAMPLE_RATE = 48_000

    @SuppressLint("MissingPermission")
    fun microphone(context: Context): RecognitionAudioInput {
        context.requireMicrophonePermission()
        // UNPROCESSED is tried first, and MIC is the fallback when it fails to build or
        // initialize. A permission failure is thrown rather than triggering the fallback.
        return buildMicrophoneInput(MediaRecorder.AudioSource.UNPROCESSED)
            ?: buildMicrophoneInput(MediaRecorder.AudioSource.MIC)
            ?: throw IllegalStateException("This device could not open the microphone.")
    }

    @SuppressLint("MissingPermission")
    @RequiresApi(Build.VERSION_CODES.Q)
    fun devicePlayback(
        context: Context,
        mediaProjection: MediaProjection
    ): RecognitionAudioInput {
        // Playback capture is gated on RECORD_AUDIO too, so the same check runs before any
        // building.
        context.requireMicrophonePermission()
        val bufferSize = readBufferSize()
        // Only playback tagged as media or game audio is captured.
        val config = AudioPlaybackCaptureConfiguration.Builder(mediaProjection)
            .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
            .addMatchingUsage(AudioAttributes.USAGE_GAME)
            .build()
        val record = try {
            // The internal buffer is four times the read size, so a 4096-byte read size gives a
            // 16384-byte recorder buffer.
            AudioRecord.Builder()
                .setAudioFormat(audioFormat())
                .setBufferSizeInBytes(bufferSize * 4)
                .setAudioPlaybackCaptureConfig(config)
                .build()
        } catch (error: SecurityException) {
            throw microphonePermissionError(error)
        }
        // The caller never receives a recorder that failed to initialize, so it is released here
        // before throwing.
        if (record.state != AudioRecord.STATE_INITIALIZED) {
            record.release()
            throw IllegalStateException("Android could not capture audio from this device.")
        }
        return RecognitionAudioInput(record, bufferSize)
    }

    @SuppressLint("MissingPermission")
    private fun buildMicrophoneInput(source: Int): RecognitionAudioInput? {
        try {
            val bufferSize = readBufferSize()
            val audioRecord = AudioRecord.Builder()
                .setAudioSource(source)
                .setAudioFormat(audioFormat())
                .setBufferSizeInBytes(bufferSize * 4)
                .build()
            if (audioRecord.state != AudioRecord.STATE_INITIALIZED) {
                audioRecord.release()
                return null
            }
            return RecognitionAudioInput(audioRecord, bufferSize)
        } catch (error: SecurityException) {
            throw microphonePermissionError(error)
        } catch (_: RuntimeException) {
            // SecurityException is caught first and rethrown. Any other RuntimeException marks
            // this source as unusable and returns null, so microphone() can try the next one.
            return null
        }
    }

    private fun audioFormat(): AudioFormat {
        return AudioFormat.Builder()
            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
            .setSampleRate(SAMPLE_RATE)
            .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
            .build()
    }

    /**
     * A denial before building raises the same wrapped SecurityException as a denial during
     * building.
     */
    private fun Context.requireMicrophonePermission() {
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) throw microphonePermissionError(
            SecurityException("RECORD_AUDIO is not granted.")
        )
    }

    private fun microphonePermissionError(cause: SecurityException) =
        SecurityException("Audio recording permission was denied.", cause)

    /**
     * A non-positive getMinBufferSize result is an error code and falls back to 4096. Valid
     * results are raised to at least 4096, so 1920 becomes 4096 while 7680 stays 7680.
     */
    private fun readBufferSize(): Int = AudioRecord.getMinBufferSize(
        SAMPLE_RATE,
        AudioFormat.CHANNEL_IN_MONO,
        AudioFormat.ENCODING_PCM_16BIT
    ).takeIf { it > 0 }?.coerceAtLeast(4_096) ?: 4_096
}
