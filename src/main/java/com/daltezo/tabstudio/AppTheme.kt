package com.daltezo.tabstudio

import android.content.Context
import android.content.res.Configuration

/**
 * The page's theme choice, "system", "light" or "dark", kept in SharedPreferences.
 */
object AppTheme {
    private const val PREFERENCES = "app-theme"
    private const val KEY = "theme"

    fun mode(context: Context): String =
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(KEY, null) ?: "system"

    fun systemTheme(context: Context): String {
        val night = context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        return if (night == Configuration.UI_MODE_NIGHT_YES) "dark" else "light"
    }

    fun resolved(context: Context): String = mode(context).let { if (it == "system") systemTheme(context) else it }

    // True only when the stored choice changed.
    fun save(context: Context, theme: String): Boolean {
        if (mode(context) == theme) return false
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(KEY, theme).apply()
        return true
    }
}
