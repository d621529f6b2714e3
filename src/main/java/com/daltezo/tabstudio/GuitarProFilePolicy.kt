/*
 * Checks user-chosen Guitar Pro file names and copies file content under a size cap; copy calls
 * checkActive before every read, so a caller can abort a long copy by throwing from it.
 */
package com.daltezo.tabstudio

import java.io.InputStream
import java.io.OutputStream

object GuitarProFilePolicy {
  const val MAX_BYTES = 12 * 1024 * 1024

  private val extensions = setOf("gp", "gp3", "gp4", "gp5", "gpx", "gtp")

  fun fileName(value: String): String {
    if (value.any(Char::isISOControl)) {
      throw IllegalArgumentException("Choose a valid Guitar Pro file name.")
    }
    // Both separators are stripped, so "songs\Solo.GP5 " becomes "Solo.GP5" with extension gp5; a
    // name without a dot has an empty extension and is rejected.
    val name = value.substringAfterLast('/').substringAfterLast('\\').trim()
    val extension = name.substringAfterLast('.', "").lowercase()
    if (name.length !in 1..255 || name.any(Char::isISOControl) || extension !in extensions) {
      throw IllegalArgumentException("Choose a Guitar Pro file (.gp, .gp3, .gp4, .gp5, .gpx or .gtp).")
    }
    return name
  }

  fun copy(
    input: InputStream,
    output: OutputStream,
    checkActive: () -> Unit = {},
  ): Int {
    val buffer = ByteArray(32 * 1024)
    var total = 0
    while (true) {
      checkActive()
      val count = input.read(buffer)
      if (count < 0) {
        break
      }
      total += count
      // The cap is checked after each read is counted, so exactly MAX_BYTES passes, but chunks
      // written before the oversized read stay in output.
      if (total > MAX_BYTES) {
        throw IllegalArgumentException("Choose a Guitar Pro file smaller than 12 MB.")
      }
      output.write(buffer, 0, count)
    }
    if (total <= 0) {
      throw IllegalArgumentException("This Guitar Pro file is empty.")
    }
    return total
  }
}
