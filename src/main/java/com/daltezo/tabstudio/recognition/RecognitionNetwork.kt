/*
 * Reports whether the active network claims internet capability and whether an error counts as a
 * connection failure.
 */
package com.daltezo.tabstudio.recognition

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

import java.io.IOException

object RecognitionNetwork {
    const val CHECK_CONNECTION = "Check your connection."

    fun isAvailable(context: Context): Boolean {
        val manager = context.getSystemService(ConnectivityManager::class.java)
            ?: return false
        val active = manager.activeNetwork ?: return false
        val capabilities = manager.getNetworkCapabilities(active) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    fun isConnectionFailure(error: Throwable): Boolean {
        var current: Throwable? = error
        // Walks at most eight links of the cause chain looking for an IOException. A null cause or
        // a deeper or cyclic chain returns false.
        repeat(8) {
            if (current is IOException) return true
            current = current?.cause ?: return false
        }
        return false
    }
}
