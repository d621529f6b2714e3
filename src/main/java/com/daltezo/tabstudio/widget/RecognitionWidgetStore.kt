package com.daltezo.tabstudio.widget

import android.content.Context
import com.daltezo.tabstudio.recognition.RecognitionEvent
import java.util.UUID
import org.json.JSONObject

/**
 * The widget's last recognition state, kept in SharedPreferences for the widget and the page.
 */
class RecognitionWidgetStore(context: Context) {
    private val preferences = context.getSharedPreferences("recognition-widget", Context.MODE_PRIVATE)

    fun update(event: RecognitionEvent) {
        val editor = preferences.edit().putString("type", event.status).putString("message", event.message)
        // A match keeps its song under a new id, so the page saves each match once.
        if (event.status == "match" && event.song != null) editor
            .putString("song", event.song.toJson().toString())
            .putString("matchId", UUID.randomUUID().toString())
        editor.apply()
    }

    fun state(): JSONObject {
        val state = JSONObject()
            .put("type", preferences.getString("type", null) ?: "idle")
            .put("message", preferences.getString("message", null).orEmpty())
        preferences.getString("song", null)?.let { state.put("song", JSONObject(it)) }
        preferences.getString("matchId", null)?.let { matchId ->
            state.put("matchId", matchId).put("saved", preferences.getString("savedMatchId", null) == matchId)
        }
        return state
    }

    fun markSaved(matchId: String, owner: String) {
        if (preferences.getString("matchId", null) != matchId) return
        preferences.edit().putString("savedMatchId", matchId).putString("savedOwner", owner).apply()
    }
}
