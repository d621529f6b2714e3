/*
 * Applies the app's theme mode to a widget's RemoteViews: "system", "light", or dark for any other
 * value. Each mode selects background drawables for the shell, rings, library arrow and cover. In
 * system mode, text and tint colors are set as color resources, which the widget host resolves
 * itself, and only on SDK 31 and above. In the other modes, colors are resolved from the context
 * here and applied as fixed values.
 */
package com.daltezo.tabstudio.widget

import android.content.Context
import android.os.Build
import android.widget.RemoteViews

import androidx.core.content.ContextCompat

import com.daltezo.tabstudio.AppTheme
import com.daltezo.tabstudio.R

object WidgetTheme {
    fun apply(context: Context, views: RemoteViews) {
        val mode = AppTheme.mode(context)
        val light = mode == "light"
        val system = mode == "system"
        // The system check is written first, so it decides the drawable before light does, and
        // every other mode falls back to the dark set.
        views.setInt(R.id.widget_shell, "setBackgroundResource", when {
            system -> R.drawable.widget_background_system
            light -> R.drawable.widget_background_light
            else -> R.drawable.widget_background
        })
        views.setInt(R.id.widget_rings, "setBackgroundResource", when {
            system -> R.drawable.widget_rings_system
            light -> R.drawable.widget_microphone_rings_light
            else -> R.drawable.widget_microphone_rings
        })
        views.setInt(R.id.widget_open_library, "setBackgroundResource", when {
            system -> R.drawable.widget_arrow_system
            light -> R.drawable.widget_arrow_background_light
            else -> R.drawable.widget_arrow_background
        })
        views.setInt(R.id.widget_cover, "setBackgroundResource", when {
            system -> R.drawable.widget_cover_system
            light -> R.drawable.widget_cover_background_light
            else -> R.drawable.widget_cover_background
        })
        // Below SDK 31 system mode sets no text or tint colors at all, so those views keep
        // whatever their layout defines.
        if (system) {
            if (Build.VERSION.SDK_INT >= 31) {
                // setColor passes a resource id rather than a resolved value, so the color is
                // looked up where the widget is drawn.
                views.setColor(R.id.widget_title, "setTextColor", R.color.widget_title_color)
                views.setColor(R.id.widget_subtitle, "setTextColor", R.color.widget_subtitle_color)
                views.setColor(R.id.widget_brand, "setTextColor", R.color.widget_accent_color)
                for (id in intArrayOf(R.id.widget_chevron, R.id.widget_waveform,
                    R.id.widget_open_library)) views.setColor(
                    id,
                    "setColorFilter",
                    R.color.widget_accent_color,
                )
            }
            return
        }
        // One accent value is reused for the brand text and the three tinted icons, so they always
        // match.
        val accent = ContextCompat.getColor(
            context,
            if (light) R.color.widget_accent_light else R.color.widget_accent_dark,
        )
        views.setTextColor(R.id.widget_title, ContextCompat.getColor(
            context,
            if (light) R.color.widget_title_light else R.color.widget_title_dark,
        ))
        views.setTextColor(R.id.widget_subtitle, ContextCompat.getColor(
            context,
            if (light) R.color.widget_subtitle_light else R.color.widget_subtitle_dark,
        ))
        views.setTextColor(R.id.widget_brand, accent)
        for (id in intArrayOf(R.id.widget_chevron, R.id.widget_waveform, R.id.widget_open_library)) {
            views.setInt(id, "setColorFilter", accent)
        }
    }
}
