/*
 * Reduces a bugreport chosen by Uri to only its battery-capacity lines for the parser. A file Uri
 * is opened directly and any other Uri through the content resolver, and any failure becomes an
 * empty string. The stream is checked for a ZIP header without consuming it, then either filtered
 * line by line or walked entry by entry. Nested archives are read down to a fixed depth, and only
 * text-like entries are read.
 */
package com.tornerix.notifyme.batteryhealth

import android.content.Context
import android.net.Uri
import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FilterInputStream
import java.io.InputStream
import java.util.zip.ZipInputStream

object BatteryHealthBugreportReader {
    /**
     * This message differs from the empty string that readText returns when the source cannot be
     * opened or read.
     */
    private const val NO_RELEVANT_TEXT_FALLBACK =
        "Bugreport source was readable, but no battery-capacity lines were found."
    /**
     * Both caps apply per call of extractRelevantText, that is per text entry, so a ZIP with
     * several matching entries can return more text in total.
     */
    private const val MAX_CAPTURED_LINES = 128
    private const val MAX_CAPTURED_CHARACTERS = 16 * 1024
    /**
     * The outer archive is depth 0, so archives nested up to three levels deep are read and a
     * fourth level contributes nothing.
     */
    private const val MAX_ZIP_RECURSION_DEPTH = 3

    suspend fun readText(context: Context, uri: Uri): String {
        return runCatching {
            // Plain paths are read straight from disk. A blank path, a directory or an unreadable
            // file gives null, which orEmpty turns into an empty string.
            if (uri.scheme == "file") {
                val path = uri.path?.takeIf { it.isNotBlank() } ?: return@runCatching null
                val file = File(path)
                if (!file.isFile || !file.canRead()) {
                    return@runCatching null
                }
                return@runCatching file.inputStream().use { extractText(it) }
            }

            context.contentResolver.openInputStream(uri)?.use { stream ->
                extractText(stream)
            }
        }.getOrNull().orEmpty()
    }

    internal fun extractText(bytes: ByteArray): String {
        return extractText(ByteArrayInputStream(bytes))
    }

    internal fun extractText(input: InputStream): String {
        // An existing BufferedInputStream is reused so that mark and reset in looksLikeZipStream
        // work. use also closes the caller's stream.
        val stream = input as? BufferedInputStream ?: BufferedInputStream(input)
        val extracted = stream.use {
            if (looksLikeZipStream(it)) {
                extractZipText(it)
            } else {
                extractRelevantText(it)
            }
        }
        return extracted.ifBlank { NO_RELEVANT_TEXT_FALLBACK }
    }

    private fun looksLikeZip(bytes: ByteArray): Boolean {
        return bytes.size >= 4 &&
            bytes[0] == 0x50.toByte() &&
            bytes[1] == 0x4B.toByte() &&
            bytes[2] == 0x03.toByte() &&
            bytes[3] == 0x04.toByte()
    }

    private fun looksLikeZipStream(input: BufferedInputStream): Boolean {
        // Marking first lets reset put the four header bytes back, so the text or ZIP reader still
        // sees them. A stream shorter than four bytes counts as not a ZIP.
        input.mark(4)
        val header = ByteArray(4)
        val bytesRead = input.read(header)
        input.reset()
        return bytesRead == header.size && looksLikeZip(header)
    }

    private fun extractZipText(input: InputStream, recursionDepth: Int = 0): String {
        if (recursionDepth > MAX_ZIP_RECURSION_DEPTH) {
            return ""
        }

        return buildString {
            ZipInputStream(BufferedInputStream(input)).use { zipInput ->
                while (true) {
                    val entry = zipInput.nextEntry ?: break
                    val entryName = entry.name.lowercase()
                    when {
                        // NonClosingInputStream lets the nested ZipInputStream close itself when
                        // done without closing the outer zipInput, which must keep reading later
                        // entries.
                        entryName.endsWith(".zip") -> {
                            appendExtractedText(
                                builder = this,
                                text = extractZipText(
                                    input = NonClosingInputStream(zipInput),
                                    recursionDepth = recursionDepth + 1
                                )
                            )
                            zipInput.closeEntry()
                        }
                        shouldReadAsText(entryName) -> {
                            appendExtractedText(
                                builder = this,
                                text = extractRelevantText(NonClosingInputStream(zipInput))
                            )
                            zipInput.closeEntry()
                        }
                        else -> {
                            skipRemainingEntry(zipInput)
                            zipInput.closeEntry()
                        }
                    }
                }
            }
        }
    }

    private fun shouldReadAsText(entryName: String): Boolean {
        return entryName.endsWith(".txt") ||
            entryName.endsWith(".log") ||
            entryName.endsWith(".bugreport") ||
            entryName.endsWith(".json") ||
            entryName.endsWith(".xml") ||
            entryName.endsWith(".csv") ||
            entryName.endsWith(".prop")
    }

    private fun skipRemainingEntry(stream: ZipInputStream) {
        val buffer = ByteArray(8 * 1024)
        while (stream.read(buffer) != -1) {
            // Skip the ZIP entry contents until the current entry is exhausted.
        }
    }

    /**
     * Decodes as UTF-8 through Kotlin's reader and joins matching lines with newlines. It stops
     * after 128 lines or once 16384 characters are reached. The check runs after appending, so the
     * last line can push the text past that length.
     */
    private fun extractRelevantText(input: InputStream): String {
        var capturedLines = 0
        return buildString {
            BufferedReader(input.reader()).useLines { lines ->
                for (line in lines) {
                    if (line.isBatteryCapacityLine()) {
                        if (isNotEmpty()) {
                            append('\n')
                        }
                        append(line)
                        capturedLines++
                        if (capturedLines >= MAX_CAPTURED_LINES || length >= MAX_CAPTURED_CHARACTERS) {
                            break
                        }
                    }
                }
            }
        }
    }

    /**
     * Blank pieces are dropped and a newline goes only between pieces, so the joined output has no
     * empty lines.
     */
    private fun appendExtractedText(builder: StringBuilder, text: String) {
        if (text.isBlank()) {
            return
        }
        if (builder.isNotEmpty()) {
            builder.append('\n')
        }
        builder.append(text)
    }

    /**
     * Covers every label the parser's own checks accept, plus extra spellings such as
     * "designcapacity", so no line the parser could use is filtered out here.
     */
    private fun String.isBatteryCapacityLine(): Boolean {
        val lower = lowercase()
        return lower.contains("charge_full_design") ||
            lower.contains("battery_charge_full_design") ||
            Regex("""\b(?:battery_)?charge_full(?!_design)\b""", RegexOption.IGNORE_CASE).containsMatchIn(this) ||
            lower.contains("mdesigncapacity") ||
            lower.contains("mfullchargecapacity") ||
            lower.contains("design capacity") ||
            lower.contains("full charge capacity") ||
            lower.contains("full_charge_capacity") ||
            lower.contains("design_charge_capacity") ||
            lower.contains("fullchargecapacity") ||
            lower.contains("designcapacity") ||
            lower.contains("battery_design_capacity") ||
            lower.contains("battery_full_charge_capacity") ||
            lower.contains("battery_design_charge_capacity")
    }

    /**
     * close does nothing, so closing a wrapper leaves the shared ZipInputStream open for the rest
     * of the archive.
     */
    private class NonClosingInputStream(
        input: InputStream
    ) : FilterInputStream(input) {
        override fun close() = Unit
    }
}
