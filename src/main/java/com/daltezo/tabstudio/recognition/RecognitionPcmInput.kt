/*
 * Describes a PCM source that is started, read into byte buffers, then stopped or released.
 */
package com.daltezo.tabstudio.recognition

interface RecognitionPcmInput {
    val readBufferSize: Int

    fun start()

    fun read(buffer: ByteArray): Int

    fun stop()

    fun stopAndRelease()
}
