package com.daltezo.tabstudio

import android.media.AudioTrack
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioTrack

/** Robolectric's AudioTrack takes no float PCM; this one plays it at once and keeps the last samples. */
@Implements(AudioTrack::class)
class FloatAudioTrack : ShadowAudioTrack() {
    private var floats = 0

    @Implementation
    protected fun native_write_float(data: FloatArray, offset: Int, size: Int, format: Int, blocking: Boolean): Int {
        floats += size
        last = data.copyOfRange(offset, offset + size)
        return size
    }

    @Implementation
    override fun getPlaybackHeadPosition(): Int = floats / 2

    companion object {
        @Volatile var last = FloatArray(0)
    }
}
