/*
 * Tracks one active recognition owner. A different claimer triggers the previous owner's stop
 * callback, release only clears the caller's own claim, and exclusively runs capture blocks one at
 * a time under a mutex.
 */
package com.daltezo.tabstudio.recognition

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object RecognitionCoordinator {
    private val capture = Mutex()
    private var owner: Any? = null
    private var cancel: (() -> Unit)? = null

    fun claim(next: Any, stop: () -> Unit) {
        if (owner !== next) cancel?.invoke()
        owner = next
        cancel = stop
    }

    fun release(previous: Any) {
        if (owner === previous) {
            owner = null
            cancel = null
        }
    }

    suspend fun exclusively(block: suspend () -> Unit) = capture.withLock { block() }
}
