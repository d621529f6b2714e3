/*
 * Wraps the activity's stopNativeRecognition call as a no-argument function object.
 */
package com.daltezo.tabstudio

private class StopNativeRecognition(private val receiver: MainActivity) : () -> Unit {
    override fun invoke() {
        receiver.stopNativeRecognition()
    }
}
