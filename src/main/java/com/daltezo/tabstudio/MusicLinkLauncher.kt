/*
 * Sends an accepted music link either to a matching native app, after a confirmation dialog, or to
 * a browser Custom Tab. prepare binds the Custom Tabs service of the default provider and keeps
 * the connection and warmed-up session in fields. resume binds again only once prepare has been
 * called, and release dismisses the dialog and unbinds. open checks the link with MusicLinkPolicy
 * and picks an app through appTarget and isUsable, falling back to openInBrowser when none fits.
 * The dialog buttons try the app, then the browser, then show a toast.
 */
package com.daltezo.tabstudio

import android.app.Activity
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.view.ContextThemeWrapper
import android.widget.Toast
import androidx.browser.customtabs.CustomTabsCallback
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent
import androidx.browser.customtabs.CustomTabsServiceConnection
import androidx.browser.customtabs.CustomTabsSession

internal class MusicLinkLauncher(
    private val activity: Activity,
) {
    private var session: CustomTabsSession? = null
    private var connection: CustomTabsServiceConnection? = null
    private var confirmation: AlertDialog? = null
    /**
     * Set by the first prepare call, so resume binds again only when a browser session was wanted
     * before.
     */
    private var requested = false

    // Packages that handle generic web links, i.e. browsers.
    private val browserPackages by lazy {
        // Resolved once, on first use. Every package that answers a browsable https VIEW intent
        // counts as a browser, and isUsable rejects these as app targets.
        activity.packageManager.queryIntentActivities(
            Intent(Intent.ACTION_VIEW, Uri.parse("https://tabgarage.invalid/")).addCategory(Intent.CATEGORY_BROWSABLE),
            PackageManager.MATCH_DEFAULT_ONLY,
        ).mapNotNull { resolution -> resolution.activityInfo?.packageName }.toSet()
    }
    /**
     * The Custom Tabs provider found by prepare; openInBrowser prefers it over the first queried
     * browser.
     */
    private var browserPackage: String? = null

    fun prepare() {
        requested = true
        // An existing connection blocks a second bind. release sets connection to null, so a later
        // prepare can bind again.
        if (connection != null || activity.isDestroyed) return
        // An exception or a null package binds nothing, and openInBrowser then falls back to
        // browserPackages.
        runCatching { CustomTabsClient.getPackageName(activity, null) }.getOrNull()?.let { packageName ->
            browserPackage = packageName
            val next = object : CustomTabsServiceConnection() {
                override fun onCustomTabsServiceConnected(
                    name: ComponentName,
                    client: CustomTabsClient,
                ) {
                    // Callbacks from a connection that release or a newer prepare has replaced are
                    // ignored, so a stale bind cannot set session.
                    if (connection !== this || activity.isDestroyed) return
                    runCatching {
                        // A failed warmup or newSession is swallowed; session stays null and tabs
                        // open without a session.
                        client.warmup(0)
                        session = client.newSession(CustomTabsCallback())
                    }
                }

                override fun onServiceDisconnected(name: ComponentName) {
                    session = null
                }

                // A dead or null binding clears all state, dialog included, so the next prepare
                // binds afresh.
                override fun onBindingDied(name: ComponentName) {
                    release()
                }

                override fun onNullBinding(name: ComponentName) {
                    release()
                }
            }
            // Stored before binding so the identity check in onCustomTabsServiceConnected accepts
            // this connection.
            connection = next
            val bound = runCatching { CustomTabsClient.bindCustomTabsService(activity, packageName, next) }.getOrDefault(false)
            // A refused bind clears connection so a later prepare retries it.
            if (!bound) connection = null
        }
    }

    fun resume() {
        if (requested) prepare()
    }

    fun release() {
        confirmation?.dismiss()
        confirmation = null
        val previous = connection
        connection = null
        session = null
        // Fields are cleared before unbinding, so late callbacks fail the identity check; unbind
        // errors are ignored.
        if (previous != null) runCatching { activity.unbindService(previous) }
    }

    fun open(uri: Uri): Boolean {
        // A false result leaves the link to the caller. Links are also refused while the activity
        // is finishing or destroyed.
        if (!MusicLinkPolicy.accepts(uri.toString()) || activity.isDestroyed || activity.isFinishing) return false
        // A dialog already on screen counts as handled, so repeated taps don't stack dialogs.
        if (confirmation?.isShowing == true) return true
        val destination = MusicLinkPolicy.spotifyAppURL(uri.toString())
        // A Spotify link without an app URL, such as an /episode/ path, goes straight to the
        // browser.
        if (MusicLinkPolicy.preferredPackage(uri.toString()) == "com.spotify.music" && destination == null) return openInBrowser(uri)
        val appUri = destination?.let { Uri.parse(it) } ?: uri
        val target = appTarget(uri, appUri) ?: return openInBrowser(uri)
        val packageName = target.activityInfo.packageName
        val label = target.loadLabel(activity.packageManager).toString()
        // Any resolved theme other than "light" uses the dark alert style.
        val themeId =
            if (AppTheme.resolved(activity) == "light") {
                android.R.style.Theme_Material_Light_Dialog_Alert
            } else {
                android.R.style.Theme_Material_Dialog_Alert
            }
        val themedContext = ContextThemeWrapper(activity, themeId)
        val next = AlertDialog.Builder(themedContext)
            .setTitle(activity.getString(R.string.music_link_open_title, label))
            .setMessage(activity.getString(R.string.music_link_open_message, uri.host))
            .setPositiveButton(R.string.music_link_open_app) { _, _ ->
                val app = Intent(Intent.ACTION_VIEW, appUri).addCategory(Intent.CATEGORY_BROWSABLE).setPackage(packageName)
                // The app gets appUri, for example a spotify: URI, while the browser fallback gets
                // the original https link. The toast appears only if both fail.
                if (!launch(app) && !openInBrowser(uri)) {
                    showUnavailable()
                }
            }
            .setNeutralButton(R.string.music_link_browser) { _, _ ->
                if (!openInBrowser(uri)) showUnavailable()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
        // The field is cleared only if it still holds this dialog, so dismissing an older dialog
        // cannot drop a newer one.
        next.setOnDismissListener { if (confirmation === next) confirmation = null }
        confirmation = next
        next.show()
        return true
    }

    private fun openInBrowser(uri: Uri): Boolean {
        // This also sets requested. session may still be null here while a bind is pending.
        prepare()
        val packageName = browserPackage ?: browserPackages.firstOrNull() ?: return false
        val intent =
            CustomTabsIntent.Builder(session)
                .setShowTitle(true)
                .setSendToExternalDefaultHandlerEnabled(false)
                .build()
        intent.intent.setPackage(packageName)
        // If launching the Custom Tab throws, a plain VIEW intent to the same package is tried.
        if (runCatching { intent.launchUrl(activity, uri) }.isSuccess) return true
        return launch(Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE).setPackage(packageName))
    }

    private fun appTarget(
        uri: Uri,
        appUri: Uri,
    ): ResolveInfo? {
        val intent = Intent(Intent.ACTION_VIEW, appUri).addCategory(Intent.CATEGORY_BROWSABLE)
        val manager = activity.packageManager
        // The policy's preferred package wins even when other handlers exist, but only if it
        // passes isUsable.
        MusicLinkPolicy.preferredPackage(uri.toString())?.let { packageName ->
            manager.resolveActivity(Intent(intent).setPackage(packageName), PackageManager.MATCH_DEFAULT_ONLY)
                ?.takeIf { selected -> isUsable(selected) }
                ?.let { return it }
        }
        // A spotify: URI may only go to the preferred package; returning null sends the link to
        // the browser.
        if (appUri.scheme == "spotify") return null
        return manager
            .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
            .firstOrNull { resolution -> isUsable(resolution) }
    }

    private fun isUsable(resolution: ResolveInfo): Boolean {
        val information = resolution.activityInfo ?: return false
        // Disabled or unexported activities, browsers, the system package "android" and this app
        // itself are never chosen.
        return information.exported &&
            information.enabled &&
            information.applicationInfo.enabled &&
            !browserPackages.contains(information.packageName) &&
            information.packageName != "android" &&
            information.packageName != activity.packageName
    }

    private fun showUnavailable() {
        Toast.makeText(activity, R.string.music_link_unavailable, Toast.LENGTH_SHORT).show()
    }

    /**
     * Any exception from startActivity, such as no matching activity, yields false.
     */
    private fun launch(intent: Intent): Boolean = runCatching { activity.startActivity(intent) }.isSuccess
}
