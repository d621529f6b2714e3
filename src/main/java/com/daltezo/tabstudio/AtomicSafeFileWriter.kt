package com.daltezo.tabstudio

import java.io.File
import java.io.IOException
import java.io.InputStream

/**
 * Writes to a temporary file beside the target, then renames it, so the target is never partial.
 */
object AtomicSafeFileWriter {
    fun write(file: File, input: InputStream) {
        val temporary = File(file.parentFile, "${file.name}.tmp")
        try {
            temporary.outputStream().use { output ->
                input.copyTo(output)
                output.fd.sync()
            }
            if (!temporary.renameTo(file)) throw IOException("Cannot save the file.")
        } finally {
            temporary.delete()
        }
    }
}
