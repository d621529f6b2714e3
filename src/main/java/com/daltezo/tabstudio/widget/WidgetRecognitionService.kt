/*
 * Drives a song-recognition session for the home-screen widget as a foreground microphone service:
 * a START intent begins a session and any other intent ends it. Starting checks microphone
 * permission, posts an ongoing notification, claims the shared RecognitionCoordinator and launches
 * a coroutine that runs the engine under a 45-second timeout. Engine events go to the widget store
 * and provider through publish. A generation counter ties every callback and cleanup step to the
 * session that started it, so work from a stopped session cannot overwrite newer state.
 */
package com.daltezo.tabstudio.widget

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

import androidx.core.content.ContextCompat

import com.daltezo.tabstudio.R
import com.daltezo.tabstudio.recognition.RecognitionAudioInputs
import com.daltezo.tabstudio.recognition.RecognitionCoordinator
import com.daltezo.tabstudio.recognition.RecognitionEvent
import com.daltezo.tabstudio.recognition.RecognitionNetwork
import com.daltezo.tabstudio.recognition.ShazamRecognitionEngine

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

class WidgetRecognitionService : Service() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * The lambda is handed to the engine and reports whether the network is reachable.
     */
    private val engine = ShazamRecognitionEngine("https://recognition.example/api/shazam-token") {
        RecognitionNetwork.isAvailable(this)
    }
    private var job: Job? = null
    /**
     * Bumped on each start, stop and destroy; a coroutine captures its value and acts only while
     * it still matches.
     */
    private var generation = 0
    /**
     * Set once the engine emits a terminal event, so stop and timeout paths don't replace a final
     * result with "stopped" or an error.
     */
    private var terminal = false

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent or any action other than START, such as CANCEL, ends the current session.
        if (intent?.action != START) {
            stopSession()
            return START_NOT_STICKY
        }
        // A repeated START while a session is running is ignored rather than restarting it.
        if (job?.isActive == true) return START_NOT_STICKY
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED) {
            publish(RecognitionEvent("error", "Allow microphone access to recognize songs."))
            stopSelf()
            return START_NOT_STICKY
        }
        // If channel creation or startForeground throws, the session fails with an error card
        // instead of starting.
        try {
            val manager = getSystemService(NotificationManager::class.java)!!
            manager.createNotificationChannel(
                NotificationChannel(
                    CHANNEL,
                    getString(R.string.device_recognition_channel),
                    NotificationManager.IMPORTANCE_LOW,
                ),
            )
            val notification = Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getString(R.string.widget_listening))
                .setContentText(getString(R.string.widget_notification))
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setContentIntent(RecognitionWidgetProvider.libraryIntent(this))
                .addAction(
                    Notification.Action.Builder(
                        null,
                        getString(R.string.widget_stop),
                        RecognitionWidgetProvider.cancelIntent(this),
                    ).build(),
                )
                .build()
            // From SDK 30 the microphone foreground type is passed explicitly.
            if (Build.VERSION.SDK_INT >= 30) {
                startForeground(NOTIFICATION, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
            } else {
                startForeground(NOTIFICATION, notification)
            }
        } catch (e: Exception) {
            publish(RecognitionEvent("error", "Open Songuno and allow microphone access."))
            stopSelf()
            return START_NOT_STICKY
        }
        // Registers stopSession as the callback the coordinator holds for this claim.
        RecognitionCoordinator.claim(this) { stopSession() }
        running = true
        terminal = false
        val current = ++generation
        publish(RecognitionEvent("preparing"))
        job = scope.launch {
            try {
                // On the JVM the timeout's exception is a CancellationException, so expiry lands
                // in the catch below along with ordinary cancellation.
                withTimeout(45_000) {
                    RecognitionCoordinator.exclusively {
                        engine.recognize(
                            inputFactory = { RecognitionAudioInputs.microphone(this@WidgetRecognitionService) },
                            emit = { event ->
                                if (event.status != "level") scope.launch {
                                    run guard@{
                                        // Events from a superseded session are dropped.
                                        if (current != generation) return@guard
                                        if (event.isTerminal) terminal = true
                                        publish(event)
                                    }
                                }
                            },
                        )
                    }
                }
            } catch (e: CancellationException) {
                // Only a timeout or cancellation of the still-current session with no final result
                // shows the connection error; after stopSession the generation has moved on, so
                // nothing is published.
                if (current == generation && !terminal) publish(RecognitionEvent("error", RecognitionNetwork.CHECK_CONNECTION))
            } finally {
                // Cleanup is skipped for a superseded session, because stopSession or onDestroy
                // has already done it.
                if (current == generation) {
                    running = false
                    RecognitionCoordinator.release(this@WidgetRecognitionService)
                    stopForeground(STOP_FOREGROUND_REMOVE)
                    RecognitionWidgetProvider.refresh(this@WidgetRecognitionService)
                    stopSelf()
                }
            }
        }
        return START_NOT_STICKY
    }

    private fun publish(event: RecognitionEvent) {
        RecognitionWidgetStore(this).update(event)
        RecognitionWidgetProvider.refresh(this)
    }

    private fun stopSession() {
        // Incremented first so pending emits and the cancelled job's finally block see a stale
        // generation and do nothing.
        generation += 1
        engine.stop()
        job?.cancel()
        running = false
        // A result that already reached the widget is kept instead of being replaced by "stopped".
        if (!terminal) publish(RecognitionEvent("stopped"))
        RecognitionCoordinator.release(this)
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /**
     * Repeats stopSession's invalidation and also cancels the whole scope, but publishes no
     * "stopped" event; it only refreshes the widget.
     */
    override fun onDestroy() {
        generation += 1
        engine.stop()
        job?.cancel()
        scope.cancel()
        running = false
        RecognitionCoordinator.release(this)
        RecognitionWidgetProvider.refresh(this)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        const val START = "com.daltezo.tabstudio.widget.START"
        const val CANCEL = "com.daltezo.tabstudio.widget.CANCEL"
        private const val CHANNEL = "widget-recognition"
        private const val NOTIFICATION = 410
        /**
         * Volatile so other threads can read whether a session is active; only this service writes
         * it.
         */
        @Volatile var running = false
            private set
    }
}
