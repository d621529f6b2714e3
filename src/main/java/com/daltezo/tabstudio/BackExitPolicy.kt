package com.daltezo.tabstudio

/**
 * A second Back in the same section within the exit hint's time (a short toast, 2 s) exits.
 */
class BackExitPolicy {
    private var section: String? = null
    private var pressedAt = 0L

    fun reset() {
        section = null
    }

    fun onBack(section: String, now: Long): Boolean {
        if (this.section == section && now - pressedAt <= EXIT_WINDOW_MS) {
            reset()
            return true
        }
        this.section = section
        pressedAt = now
        return false
    }

    private companion object {
        const val EXIT_WINDOW_MS = 2_000L
    }
}
