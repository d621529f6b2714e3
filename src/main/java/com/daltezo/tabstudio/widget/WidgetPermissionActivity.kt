/*
 * Started from the widget to obtain microphone permission and then start WidgetRecognitionService
 * as a foreground service. onPostResume runs the check only once, guarded by requested, which
 * survives recreation through the saved state. On denial it writes an error event to the widget
 * store and refreshes the widget. If the system will no longer show the prompt, it offers a dialog
 * that opens app settings.
 */
package com.daltezo.tabstudio.widget

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import com.daltezo.tabstudio.recognition.RecognitionEvent

class WidgetPermissionActivity : ComponentActivity() {
    private var requested = false
    /**
     * Registered as a field initializer, before the activity is created, as the Activity Result
     * API requires.
     */
    private val microphone = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) startRecognition()
        else {
            RecognitionWidgetStore(this).update(RecognitionEvent("error", "Allow microphone access in app settings to recognize songs."))
            RecognitionWidgetProvider.refresh(this)
            // False after a denial means the system prompt will not appear again, so the settings
            // dialog is offered instead.
            if (!shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) {
                AlertDialog.Builder(this)
                    .setTitle("Microphone access")
                    .setMessage("Allow microphone access in Songuno settings to recognize songs.")
                    .setPositiveButton("Settings") { _, _ ->
                        startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName")))
                        finish()
                    }
                    .setNegativeButton("Cancel") { _, _ -> finish() }
                    .setOnCancelListener { finish() }
                    .show()
            } else finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requested = savedInstanceState?.getBoolean(Requested) ?: false
    }

    override fun onPostResume() {
        super.onPostResume()
        // Stops a second prompt when the activity resumes again after the permission dialog
        // closes.
        if (requested) return
        requested = true
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == android.content.pm.PackageManager.PERMISSION_GRANTED) {
            startRecognition()
        } else microphone.launch(Manifest.permission.RECORD_AUDIO)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean(Requested, requested)
        super.onSaveInstanceState(outState)
    }

    private fun startRecognition() {
        try {
            ContextCompat.startForegroundService(this, Intent(this, WidgetRecognitionService::class.java).setAction(WidgetRecognitionService.START))
        } catch (error: Exception) {
            RecognitionWidgetStore(this).update(RecognitionEvent("error", "Open Songuno and try again."))
            RecognitionWidgetProvider.refresh(this)
        }
        // Finishes whether or not the start succeeded.
        finish()
    }
}

/**
 * Bundle key for the requested flag.
 */
private const val Requested = "requested"
