/*
 * Lists, parses, deletes and trims plain-text crash logs kept in a directory that each caller
 * passes in. readAll picks the .txt files, sorts them newest first and turns each into a
 * CrashLogEntry through parseFile. parseFile relies on small helpers that each look for the first
 * line starting with a fixed label. Files that cannot be read are skipped. enforceStorageCap
 * deletes the oldest files until the directory fits a byte limit.
 */
package com.synolio.app.a03744e7aca4.logger

import android.util.Log
import java.io.File
import kotlin.text.Charsets

/**
 * Reads, lists, and manages crash log files.
 *
 * Provides parsing of the structured text format and storage management.
 */
object CrashLogReader {

    private const val TAG = "CrashLogReader"
    private const val STACK_TRACE_MARKER = "--- Stack Trace ---"

    /**
     * Reads all crash log files from [logDir], sorted by modification time (newest first).
     */
    fun readAll(logDir: File): List<CrashLogEntry> {
        // listFiles returns null when logDir is missing or can't be listed, and that case gives an
        // empty list.
        val files = logDir.listFiles { file ->
            file.isFile && file.name.endsWith(".txt")
        } ?: return emptyList()

        // Files are sorted before parsing so that the result keeps the newest-first order even
        // when unreadable files are dropped.
        return files
            .sortedByDescending { it.lastModified() }
            .mapNotNull { parseFile(it) }
    }

    /**
     * Deletes a single crash log file by name.
     *
     * @return true if the file was found and deleted.
     */
    fun delete(logDir: File, fileName: String): Boolean {
        // Prevent path traversal
        if (fileName.contains('/') || fileName.contains("..")) {
            return false
        }
        val file = File(logDir, fileName)
        return file.exists() && file.delete()
    }

    /**
     * Deletes all crash log files.
     */
    fun deleteAll(logDir: File) {
        // Every entry in the directory is deleted, not only the .txt files, and each delete result
        // is ignored.
        logDir.listFiles()?.forEach { it.delete() }
    }

    /**
     * Removes oldest crash logs if total storage exceeds [maxBytes].
     */
    fun enforceStorageCap(logDir: File, maxBytes: Long) {
        val files = logDir.listFiles() ?: return
        // Every file in the directory counts toward the total, whatever its extension.
        val totalSize = files.sumOf { it.length() }
        if (totalSize <= maxBytes) return

        val sortedOldest = files.sortedBy { it.lastModified() }
        var freedBytes = 0L
        // For example, with 150 bytes in total and a cap of 100, 50 bytes must go, so deleting
        // oldest files of 30 and then 40 bytes frees 70 and stops the loop.
        val bytesToFree = totalSize - maxBytes

        for (file in sortedOldest) {
            if (freedBytes >= bytesToFree) break
            freedBytes += file.length()
            file.delete()
        }
        Log.d(TAG, "Storage cap enforced: freed $freedBytes bytes")
    }

    private fun parseFile(file: File): CrashLogEntry? {
        return try {
            val content = file.readText(Charsets.UTF_8)
            val lines = content.lines()

            CrashLogEntry(
                fileName = file.name,
                timestamp = extractValue(lines, "Timestamp:"),
                deviceBrand = extractValue(lines, "Brand:"),
                deviceModel = extractValue(lines, "Model:"),
                osVersion = extractValue(lines, "OS:"),
                appVersionName = extractAppVersionName(lines),
                appVersionCode = extractAppVersionCode(lines),
                threadName = extractValue(lines, "Thread:"),
                stackTrace = extractStackTrace(content),
                rawContent = content,
            )
        } catch (e: Exception) {
            // Any exception while reading or parsing makes this file return null, so readAll
            // leaves it out.
            Log.w(TAG, "Failed to parse crash log: ${file.name}", e)
            null
        }
    }

    /**
     * Only the first line that starts exactly with the prefix counts, and a missing line yields
     * "unknown".
     */
    private fun extractValue(lines: List<String>, prefix: String): String {
        return lines
            .firstOrNull { it.startsWith(prefix) }
            ?.substringAfter(prefix)
            ?.trim()
            ?: "unknown"
    }

    private fun extractAppVersionName(lines: List<String>): String {
        // Format: "App Version: 1.2.3 (42)"
        val line = lines.firstOrNull { it.startsWith("App Version:") }
            ?: return "unknown"
        // "1.2.3 (42)" gives "1.2.3". A value without " (" is returned whole, and an empty value
        // becomes "unknown".
        return line.substringAfter("App Version:")
            .trim()
            .substringBefore(" (")
            .ifEmpty { "unknown" }
    }

    private fun extractAppVersionCode(lines: List<String>): Int {
        val line = lines.firstOrNull { it.startsWith("App Version:") } ?: return 0
        // "1.2.3 (42)" gives 42. When "(" is missing the default "0" parses to 0, and non-numeric
        // text inside the parentheses also gives 0.
        return line.substringAfter("(", "0")
            .substringBefore(")", "0")
            .toIntOrNull() ?: 0
    }

    private fun extractStackTrace(content: String): String {
        val markerIndex = content.indexOf(STACK_TRACE_MARKER)
        if (markerIndex < 0) return ""
        // Everything after the first marker is returned, with leading line breaks stripped, so
        // "--- Stack Trace ---\nat x" yields "at x".
        return content.substring(markerIndex + STACK_TRACE_MARKER.length)
            .trimStart('\n', '\r')
    }
}
