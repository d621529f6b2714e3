/*
 * Runs microphone recognition only after any previous job has finished and only if no newer
 * request has replaced it. Events reach the web only while this generation is current. The
 * coordinator is released only if the generation is still current.
 */
package com.daltezo.tabstudio

import com.daltezo.tabstudio.recognition.RecognitionAudioInputs
import com.daltezo.tabstudio.recognition.RecognitionCoordinator
import kotlinx.coroutines.Job

internal suspend fun MainActivity.runMicrophoneRecognition(previous: Job?, generation: Long) {
    previous?.join()
    if (generation != recognitionGeneration) return
    try {
        RecognitionCoordinator.exclusively {
            microphoneEngine.recognize(
                { RecognitionAudioInputs.microphone(this) },
                { event ->
                    if (generation == recognitionGeneration) emitToWeb(event)
                },
            )
        }
    } finally {
        if (generation == recognitionGeneration) RecognitionCoordinator.release(this)
    }
}
