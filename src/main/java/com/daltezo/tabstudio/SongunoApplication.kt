/*
 * Refreshes the recognition widget after each configuration change, but only while AppTheme.mode
 * returns "system"; other modes skip it.
 */
package com.daltezo.tabstudio

import android.app.Application
import android.content.res.Configuration
import com.daltezo.tabstudio.widget.RecognitionWidgetProvider

class SongunoApplication : Application() {
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (AppTheme.mode(this) == "system") RecognitionWidgetProvider.refresh(this)
    }
}
