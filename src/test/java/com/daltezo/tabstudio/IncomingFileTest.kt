package com.daltezo.tabstudio

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class IncomingFileTest {
    /** Another app's files, as a file manager's provider serves them; a size of -1 reports the real one. */
    class Files : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, arguments: Array<String>?, order: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply {
                val (bytes, size) = files.getValue(uri.lastPathSegment!!)
                addRow(arrayOf<Any?>(uri.lastPathSegment, if (size < 0) bytes.size.toLong() else size))
            }
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
            val file = File.createTempFile("shared", ".bin").apply { writeBytes(files.getValue(uri.lastPathSegment!!).first) }
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        }
        override fun getType(uri: Uri) = "application/octet-stream"
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, selection: String?, arguments: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, arguments: Array<String>?) = 0

        companion object {
            val files = mutableMapOf<String, Pair<ByteArray, Long>>()
        }
    }

    private val score = byteArrayOf(24) + "FICHIER GUITAR PRO v5.00".toByteArray() + ByteArray(40)

    private fun share(name: String, bytes: ByteArray, size: Long = -1): Uri {
        Robolectric.setupContentProvider(Files::class.java, "test.files")
        Files.files[name] = bytes to size
        return Uri.parse("content://test.files/$name")
    }

    // J7: a file opened from another app is offered to the page, served once at its URL, then removed.
    @Test
    fun openedFileIsServedToThePageUntilConsumed() {
        val activity = launchApp(Intent(Intent.ACTION_VIEW, share("harbour.gp5", score)))
        activity.pageFinished()
        waitFor { activity.bridge.pendingGuitarProFile() != "null" }
        val file = JSONObject(activity.bridge.pendingGuitarProFile())
        assertEquals("harbour.gp5", file.getString("name"))
        val path = file.getString("url").removePrefix("https://appassets.androidplatform.net/assets/www/")
        val client = shadowOf(activity.webView).webViewClient
        val served = client.shouldInterceptRequest(activity.webView, webRequest(file.getString("url"), false))!!
        assertArrayEquals(score, served.data.readBytes())
        assertEquals("incoming-gp/${file.getString("id")}", path)
        activity.bridge.consumeGuitarProFile(file.getString("id"))
        assertEquals("null", activity.bridge.pendingGuitarProFile())
        assertNull(client.shouldInterceptRequest(activity.webView, webRequest(file.getString("url"), false))!!.data)
    }

    // J7: a shared file with the wrong name, no bytes or over 12 MB is refused with its message.
    @Test
    fun wrongEmptyOrLargeFilesGiveTheirMessage() {
        val app = launchController()
        val activity = app.get()
        val cases = listOf(
            share("notes.txt", score) to "Choose a Guitar Pro file (.gp, .gp3, .gp4, .gp5, .gpx or .gtp).",
            share("empty.gp5", ByteArray(0)) to "This Guitar Pro file is empty.",
            share("large.gp5", score, size = 13L * 1024 * 1024) to "Choose a Guitar Pro file smaller than 12 MB.",
        )
        for ((uri, message) in cases) {
            app.newIntent(Intent(Intent.ACTION_SEND).setType("application/octet-stream").putExtra(Intent.EXTRA_STREAM, uri))
            waitFor { ShadowToast.getTextOfLatestToast() == message }
        }
        assertEquals("null", activity.bridge.pendingGuitarProFile())
    }
}
