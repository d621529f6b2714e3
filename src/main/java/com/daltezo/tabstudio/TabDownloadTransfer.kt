/*
 * Streams one downloaded file to disk under a shared lock. The call order is: next for each
 * message, begin once, append for the chunks, then finish or discard. Once the transfer is closed,
 * every call except discard throws.
 */
package com.daltezo.tabstudio

import java.io.File
import java.io.OutputStream

class TabDownloadTransfer(val token: String, val origin: String, private val file: File, private val owner: String) {
    private var name: String? = null
    private var output: OutputStream? = null
    private var sequence = 0
    private var size = 0L
    private var closed = false
    val path: File get() = file
    // Chunks must arrive in strict order, starting at zero.
    @Synchronized fun next(received: Int) { if (closed || received != sequence++) throw IllegalStateException("Invalid download message order.") }
    @Synchronized fun begin(fileName: String, length: Long) {
        check(!closed && name == null) { "The download already started." }
        require(length in -1L..GuitarProFilePolicy.MAX_BYTES) { "Choose a file smaller than 12 MB." }
        val clean = GuitarProFilePolicy.fileName(fileName)
        // The name is stored only after every check passes, and opening the stream truncates any
        // existing file.
        require(clean.length <= 240); name = clean; output = file.outputStream()
    }
    @Synchronized fun append(bytes: ByteArray) {
        val stream = output
        check(!closed && stream != null) { "The download has not started." }
        // Each chunk holds 1 to 32768 bytes, and the running total stays within MAX_BYTES.
        require(bytes.isNotEmpty() && bytes.size <= 32 * 1024 && size + bytes.size <= GuitarProFilePolicy.MAX_BYTES) { "Choose a file smaller than 12 MB." }
        stream.write(bytes); size += bytes.size
    }
    @Synchronized fun finish(): IncomingGuitarProFiles.Prepared {
        check(!closed && output != null && size > 0) { "The site returned an empty file." }
        output!!.close(); output = null
        // read returns -1 on an empty file, hence the clamp, and the copy keeps only the bytes
        // actually read.
        val prefix = file.inputStream().use { val bytes = ByteArray(64); bytes.copyOf(it.read(bytes).coerceAtLeast(0)) }
        require(TabDownloadPolicy.isScore(prefix)) { "The site returned a page, not a Guitar Pro file. Try another version." }
        // A failed header check leaves closed false but output null, so a repeat finish throws.
        // discard still deletes the file.
        closed = true
        return IncomingGuitarProFiles.Prepared(file.name, checkNotNull(name), file, true, owner)
    }
    @Synchronized fun discard() {
        closed = true; output?.close(); output = null; file.delete()
    }
}
