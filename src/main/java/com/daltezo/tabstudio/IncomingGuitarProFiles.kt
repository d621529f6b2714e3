/*
 * Copies a Guitar Pro file shared through a content URI into a private cache folder and serves it
 * to the WebView at a fixed asset URL. prepare makes the copy, and offer makes it the single
 * pending file, deleting the one it replaces. descriptor reports the pending file as JSON, and
 * response streams it for a matching request. consume or close deletes it. The synchronized
 * methods share the pending field, and descriptor reads that volatile field without taking the
 * lock.
 */
package com.daltezo.tabstudio

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.webkit.WebResourceResponse
import java.io.File
import java.util.UUID
import org.json.JSONObject

class IncomingGuitarProFiles(private val context: Context) {
  /**
   * For copies made by prepare, the id is also the file's name in the cache folder.
   */
  data class Prepared(
    val id: String,
    val name: String,
    val file: File,
    val downloaded: Boolean = false,
    val owner: String? = null,
    val source: String? = null,
    val requestId: String? = null,
  )

  // Files left over from an earlier session are removed on startup.
  private val directory = File(context.cacheDir, "incoming-guitar-pro").apply {
    mkdirs()
    listFiles()?.filter(File::isFile)?.forEach(File::delete)
  }
  /**
   * At most one file is pending, and replacing or clearing it deletes its copy on disk.
   */
  @Volatile private var pending: Prepared? = null

  /**
   * checkActive is passed to the copy and called once more afterwards. Anything it throws is
   * rethrown after the partial copy is deleted.
   */
  fun prepare(uri: Uri, checkActive: () -> Unit): Prepared {
    if (uri.scheme != ContentResolver.SCHEME_CONTENT || uri.authority.isNullOrBlank())
      throw IllegalArgumentException("Open the Guitar Pro file from your phone's file manager.")
    var fileName: String? = null
    context
      .contentResolver
      .query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)
      ?.use { cursor ->
        if (cursor.moveToFirst()) {
          fileName =
            cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME).takeIf { it >= 0 }?.let(cursor::getString)
          val sizeColumn = cursor.getColumnIndex(OpenableColumns.SIZE)
          // The check applies only when the provider reports a size.
          if (
            sizeColumn >= 0 &&
              !cursor.isNull(sizeColumn) &&
              cursor.getLong(sizeColumn) > GuitarProFilePolicy.MAX_BYTES
          )
            throw IllegalArgumentException("Choose a Guitar Pro file smaller than 12 MB.")
        }
      }
    // When the provider gives no display name, the URI's last path segment is used, or an empty
    // string if there is none.
    val name = GuitarProFilePolicy.fileName(fileName ?: uri.lastPathSegment.orEmpty())
    // A random id gives each copy its own file name, and the same id later forms its URL.
    val id = UUID.randomUUID().toString()
    val destination = File(directory, id)
    try {
      val input = context.contentResolver.openInputStream(uri)
        ?: throw IllegalStateException("Cannot read this file.")
      input.use {
        destination.outputStream().use { output ->
          GuitarProFilePolicy.copy(it, output, checkActive)
        }
      }
      checkActive()
    } catch (error: Throwable) {
      destination.delete()
      throw error
    }
    return Prepared(id, name, destination)
  }

  @Synchronized
  fun offer(file: Prepared) {
    pending?.file?.delete()
    pending = file
  }

  /**
   * Returns the literal text "null" when nothing is pending. Otherwise the url is the asset host
   * plus PATH plus the id, e.g. PATH followed by the UUID.
   */
  fun descriptor(): String =
    pending
      ?.let { file ->
        JSONObject()
          .put("id", file.id)
          .put("name", file.name)
          .put("downloaded", file.downloaded)
          .put("owner", file.owner)
          .put("source", file.source)
          .put("requestId", file.requestId)
          .put("url", "https://appassets.androidplatform.net$PATH${file.id}")
          .toString()
      } ?: "null"

  @Synchronized
  fun consume(id: String) {
    val file = pending ?: return
    // A stale or unknown id leaves the current pending file untouched.
    if (file.id != id) return
    pending = null
    file.file.delete()
  }

  @Synchronized
  fun response(uri: Uri): WebResourceResponse? {
    val file = pending ?: return null
    // Only the exact pending path with no query or fragment is served.
    if (uri.path != "$PATH${file.id}" || uri.query != null || uri.fragment != null) return null
    // If the file cannot be opened, for example because it was already deleted, this returns null
    // instead of throwing.
    return runCatching {
      WebResourceResponse(
        "application/octet-stream",
        null,
        200,
        "OK",
        mapOf("Cache-Control" to "no-store"),
        file.file.inputStream(),
      )
    }
      .getOrNull()
  }

  @Synchronized
  fun close() {
    pending?.file?.delete()
    pending = null
  }

  class Imported(val prepared: Prepared)

  companion object {
    /**
     * Shared by the URL in descriptor and the path check in response, so both must keep the same
     * prefix.
     */
    const val PATH = "/assets/www/incoming-gp/"

    /**
     * Takes a finished transfer as it stands; the fallback name is used when the site gave none.
     */
    fun importTransferredFile(context: Context, file: File, fallbackName: String, fileName: String) =
      Imported(Prepared(file.name, GuitarProFilePolicy.fileName(fileName.ifBlank { fallbackName }), file, true))
  }
}
