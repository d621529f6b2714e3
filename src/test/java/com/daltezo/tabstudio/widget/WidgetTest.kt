/*
 * Robolectric tests that drive the recognition home-screen widget end to end: a widget is created
 * through the shadow AppWidgetManager, its views are clicked, and the activity and service intents
 * those clicks start are followed by hand. Results are read back from the widget's rendered view,
 * from RecognitionWidgetStore (which keeps the last event across instances) and from the static
 * WidgetRecognitionService.running flag. Permissions and the heard tone must be set before the
 * activity or service that uses them runs.
 */
package com.daltezo.tabstudio.widget

import android.Manifest
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.daltezo.tabstudio.R
import com.daltezo.tabstudio.bridge
import com.daltezo.tabstudio.hearTone
import com.daltezo.tabstudio.launchApp
import com.daltezo.tabstudio.pageFinished
import com.daltezo.tabstudio.recognition.RecognitionEvent
import com.daltezo.tabstudio.recognition.RecognizedSong
import com.daltezo.tabstudio.releaseRecognition
import com.daltezo.tabstudio.startDevice
import com.daltezo.tabstudio.waitFor
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    /**
     * manager is a getter, so each use takes the shadow of the current AppWidgetManager instance
     * for this application.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val manager get() = shadowOf(AppWidgetManager.getInstance(app))

    @After
    fun quiet() {
        // A session or tone left over from one test would otherwise feed into the next one.
        releaseRecognition()
        ShadowAudioRecord.clearSource()
    }

    /**
     * Returns the id Robolectric gives the new widget, inflated from the recognition_widget
     * layout.
     */
    private fun widget(): Int {
        startDevice()
        return manager.createWidget(RecognitionWidgetProvider::class.java, R.layout.recognition_widget)
    }

    /**
     * The view is fetched anew on every call, so polling with waitFor sees later widget updates;
     * the !! fails the test if the id is missing.
     */
    private fun text(widget: Int, id: Int) = manager.getViewFor(widget).findViewById<TextView>(id)!!.text.toString()

    /**
     * nextStartedActivity removes the intent from Robolectric's queue, so each tap reads only the
     * activity it started.
     */
    private fun tap(widget: Int, id: Int): Intent {
        manager.getViewFor(widget).findViewById<View>(id)!!.performClick()
        return shadowOf(app).nextStartedActivity
    }

    /**
     * Runs onCreate, then onStartCommand with flags 0 and startId 1, and returns the service
     * instance.
     */
    private fun startService(start: Intent) =
        Robolectric.buildService(WidgetRecognitionService::class.java, start).create().startCommand(0, 1).get()

    // J3: the microphone tap asks for the permission, runs the foreground service and shows the match.
    @Test
    fun microphoneTapRecognisesTheSongAndShowsItWithItsCover() {
        val widget = widget()
        assertEquals(app.getString(R.string.widget_identify), text(widget, R.id.widget_title))
        // The microphone tap opens the permission activity first instead of starting the service
        // directly.
        val permission = tap(widget, R.id.widget_microphone)
        assertEquals(WidgetPermissionActivity::class.java.name, permission.component!!.className)
        // The permission is granted before the activity is set up, so its start request reaches
        // the service queue checked just below.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        hearTone(440.0)
        Robolectric.buildActivity(WidgetPermissionActivity::class.java, permission).setup()
        val start = shadowOf(app).nextStartedService
        assertEquals(WidgetRecognitionService.START, start.action)
        val service = startService(start)
        // single() also checks that Stop is the notification's only action.
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals(app.getString(R.string.widget_stop), notification.actions.single().title)
        // The widget shows "listening" as soon as the service starts; the match arrives later,
        // which is why the next checks poll.
        assertEquals(app.getString(R.string.widget_listening), text(widget, R.id.widget_title))
        waitFor { text(widget, R.id.widget_title) == "Harbour Lights" }
        assertEquals("The Made-Up Band", text(widget, R.id.widget_subtitle))
        waitFor {
            val cover = (manager.getViewFor(widget).findViewById<ImageView>(R.id.widget_cover)!!.drawable as? BitmapDrawable)?.bitmap
            // The stub image host fills its 200×200 PNG with 0xF58220, so an opaque centre pixel
            // of that colour shows that the fetched cover, and not a placeholder, is displayed.
            cover != null && cover.getPixel(cover.width / 2, cover.height / 2) == 0xFFF58220.toInt()
        }
        // The test waits until the service has stopped, so it does not outlive this test.
        waitFor { !WidgetRecognitionService.running }
    }

    // J3: Stop ends a running session and the widget goes back to idle; a denial shows its message.
    @Test
    fun stopEndsTheSessionAndDenialShowsTheMessage() {
        val widget = widget()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // pauseMs keeps the capture going, so the cancel below arrives while the session is still
        // running.
        hearTone(440.0, pauseMs = 20)
        val service = startService(Intent(app, WidgetRecognitionService::class.java).setAction(WidgetRecognitionService.START))
        assertTrue(WidgetRecognitionService.running)
        // CANCEL is delivered as a second start command (startId 2) to the same instance; the
        // checks after it expect the stop to happen immediately, without waiting.
        service.onStartCommand(Intent(app, WidgetRecognitionService::class.java).setAction(WidgetRecognitionService.CANCEL), 0, 2)
        assertFalse(WidgetRecognitionService.running)
        assertEquals(app.getString(R.string.widget_identify), text(widget, R.id.widget_title))
        assertEquals("stopped", RecognitionWidgetStore(app).state().getString("type"))

        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        val permission = Robolectric.buildActivity(WidgetPermissionActivity::class.java).setup().get()
        val request = shadowOf(permission).lastRequestedPermission
        // -1 is PackageManager.PERMISSION_DENIED.
        permission.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(-1))
        assertEquals("Allow microphone access in app settings to recognize songs.", text(widget, R.id.widget_title))
    }

    /**
     * Only the title and artist are set; the other fields are left empty.
     */
    private val song = RecognizedSong("Paper Comets", "Nobody Real", "", "", "", "", "")

    // J4: the open-library tap opens the app, which hands the match to the page once.
    @Test
    fun openLibraryTapHandsTheMatchToThePageOnce() {
        val widget = widget()
        // The match is written straight into the store, so the tap reads it without any
        // recognition running.
        RecognitionWidgetStore(app).update(RecognitionEvent("match", song = song))
        val open = tap(widget, R.id.widget_open_library)
        assertEquals("com.example.tabstudio.widget.OPEN_LIBRARY", open.action)
        val activity = launchApp(open)
        activity.pageFinished()
        assertTrue(shadowOf(activity.webView).lastEvaluatedJavascript.contains("songuno-widget-open"))
        val request = JSONObject(activity.bridge.widgetRequest())
        assertEquals("Paper Comets", request.getJSONObject("song").getString("title"))
        val requestId = request.getString("requestId")
        // A reversed id does not match, so the request stays unsaved; only the real requestId
        // marks it saved, and after that widgetRequest returns "null", so the page gets the match
        // only once.
        activity.bridge.completeWidgetRequest(requestId.reversed(), request.getString("matchId"), "local")
        assertFalse(RecognitionWidgetStore(app).state().getBoolean("saved"))
        activity.bridge.completeWidgetRequest(requestId, request.getString("matchId"), "local")
        assertTrue(RecognitionWidgetStore(app).state().getBoolean("saved"))
        assertEquals("null", activity.bridge.widgetRequest())
    }

    // A result other than a match reaches the page without the earlier song.
    @Test
    fun widgetRequestCarriesNoSongUnlessItIsAMatch() {
        RecognitionWidgetStore(app).update(RecognitionEvent("match", song = song))
        // The later no_match replaces the stored match, so the request built from the store must
        // drop the earlier song and its matchId.
        RecognitionWidgetStore(app).update(RecognitionEvent("no_match", "No confident match found."))
        // MainActivity is launched with the widget action but no page load, so widgetRequest is
        // answered before pageFinished.
        val activity = launchApp(Intent(app, com.daltezo.tabstudio.MainActivity::class.java).setAction("com.example.tabstudio.widget.OPEN_LIBRARY"))
        val request = JSONObject(activity.bridge.widgetRequest())
        assertEquals("no_match", request.getString("type"))
        assertFalse(request.has("song") || request.has("matchId"))
        assertNotNull(request.getString("requestId"))
    }
}
