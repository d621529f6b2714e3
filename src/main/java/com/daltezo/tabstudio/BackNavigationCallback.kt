/*
 * Routes the system Back button through the web page. It asks the page's script whether it
 * consumed Back and which section is showing. Depending on the answer, it then does nothing more,
 * finishes the activity, or shows a toast asking for a second press.
 */
package com.daltezo.tabstudio

import android.os.SystemClock
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import org.json.JSONObject
import org.json.JSONTokener

internal class BackNavigationCallback(private val activity: MainActivity) :
    OnBackPressedCallback(true) {
    override fun handleOnBackPressed() {
        // Only one page query runs at a time; the flag is cleared as soon as the result callback
        // fires.
        if (activity.backNavigationPending) return
        activity.backNavigationPending = true
        val generation = activity.backInteractionGeneration
        activity.webView.evaluateJavascript(
            """JSON.stringify({
    handled: typeof window.TabStudioAndroidBack === 'function' && window.TabStudioAndroidBack() === true,
    section: document.documentElement.hasAttribute('data-android-onboarding') ? 'onboarding'
        : document.documentElement.hasAttribute('data-account-gate') ? 'account'
        : document.documentElement.dataset.mobileView || 'listen'
})"""
        ) { result ->
            activity.backNavigationPending = false
            // If the generation changed while the script ran, the answer is stale and is dropped.
            if (activity.isDestroyed || activity.isFinishing || generation != activity.backInteractionGeneration) return@evaluateJavascript
            // The stringified object arrives as a JSON string literal, so it is decoded twice; any
            // parse failure ignores the press.
            val state = runCatching { JSONObject(JSONTokener(result).nextValue() as String) }
                .getOrNull() ?: return@evaluateJavascript
            // A missing flag counts as handled, which clears any pending exit.
            if (state.optBoolean("handled", true)) {
                activity.resetBackExit()
                return@evaluateJavascript
            }
            // The policy decides from the section and the current elapsed time whether this press
            // exits.
            if (activity.backExitPolicy.onBack(
                    state.optString("section", "listen"),
                    SystemClock.elapsedRealtime(),
                )
            ) {
                activity.exitToast?.cancel()
                activity.exitToast = null
                activity.finish()
                return@evaluateJavascript
            }
            activity.exitToast?.cancel()
            activity.exitToast = Toast.makeText(activity, "Press Back again to exit", Toast.LENGTH_SHORT).also { it.show() }
        }
    }
}
