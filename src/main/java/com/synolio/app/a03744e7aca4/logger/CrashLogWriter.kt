/*
 * Turns an uncaught Java exception or a reported JavaScript error into a CrashLogEntry and writes
 * that entry's text report to disk. buildEntry and buildJavaScriptEntry each take one Date. They
 * format it both as a millisecond-precise file name and as a display timestamp, collect device and
 * app-version fields, and build the full report through buildReport or buildJavaScriptReport.
 * Those two report builders share the device, version and memory sections. writeEntryToFile then
 * persists only the entry's rawContent under its fileName. The object holds no mutable state, and
 * each call creates its own date formatters.
 */
package com.synolio.app.a03744e7aca4.logger

import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlin.text.Charsets

object CrashLogWriter {

    private const val TAG = "CrashLogWriter"

    /**
     * Build a [CrashLogEntry] from the given crash context.
     */
    fun buildEntry(
        thread: Thread,
        throwable: Throwable,
        context: Context
    ): CrashLogEntry {
        // One Date feeds both the file name and the display timestamp so they agree; a crash at
        // 14:05:09.123 gives a name ending _14-05-09-123.txt and a timestamp ending 14:05:09.
        val timestamp = Date()
        // SimpleDateFormat is not thread-safe, so fresh instances are made per call; Locale.US
        // keeps the digits ASCII. Two crashes in the same millisecond would produce the same file
        // name.
        val fileTimestamp = SimpleDateFormat("yyyy-MM-dd_HH-mm-ss-SSS", Locale.US)
        val displayTimestamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        // Falls back to "unknown" and 0 when the package lookup fails.
        val (versionName, versionCode) = getAppVersion(context)
        // Holds the same text that buildReport later places in the Stack Trace section, because
        // both come from getFullStackTrace.
        val stackTrace = getFullStackTrace(throwable)
        
        return CrashLogEntry(
            fileName = "crash_${fileTimestamp.format(timestamp)}.txt",
            timestamp = displayTimestamp.format(timestamp),
            deviceBrand = Build.BRAND,
            deviceModel = Build.MODEL,
            osVersion = "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})",
            appVersionName = versionName,
            appVersionCode = versionCode,
            threadName = "${thread.name} (id=${thread.id})",
            stackTrace = stackTrace,
            rawContent = buildReport(timestamp, thread, throwable, context)
        )
    }

    /**
     * Build a [CrashLogEntry] from a JavaScript error event.
     */
    fun buildJavaScriptEntry(
        source: String,
        message: String,
        stack: String?,
        isFatal: Boolean,
        context: Context
    ): CrashLogEntry {
        val timestamp = Date()
        val fileTimestamp = SimpleDateFormat("yyyy-MM-dd_HH-mm-ss-SSS", Locale.US)
        val displayTimestamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        val (versionName, versionCode) = getAppVersion(context)
        // With source "console", isFatal true, message "x is undefined" and a null or blank stack,
        // the result is "[JS_ERROR][console][fatal] x is undefined" with no second line.
        val stackTrace = buildString {
            append("[JS_ERROR][$source]")
            if (isFatal) append("[fatal]")
            append(" ")
            append(message)
            if (!stack.isNullOrBlank()) {
                append('\n')
                append(stack)
            }
        }

        // The tagged stackTrace, not the raw stack, is passed on, so the report's Stack Trace
        // section starts with the same tag line.
        return CrashLogEntry(
            fileName = "js_error_${fileTimestamp.format(timestamp)}.txt",
            timestamp = displayTimestamp.format(timestamp),
            deviceBrand = Build.BRAND,
            deviceModel = Build.MODEL,
            osVersion = "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})",
            appVersionName = versionName,
            appVersionCode = versionCode,
            threadName = "JavaScript ($source)",
            stackTrace = stackTrace,
            rawContent = buildJavaScriptReport(timestamp, source, message, stackTrace, isFatal, context)
        )
    }

    /**
     * Write a [CrashLogEntry] to a file in the given log directory.
     * Returns true if the write succeeded.
     */
    fun writeEntryToFile(logDir: File, entry: CrashLogEntry): Boolean {
        // FileOutputStream truncates any existing file with this name, so a repeated name replaces
        // the earlier report.
        val logFile = File(logDir, entry.fileName)
        return try {
            // The nested use blocks close the buffered stream first, then the file stream, even if
            // writing throws.
            FileOutputStream(logFile).use { fos ->
                BufferedOutputStream(fos).use { bos ->
                    bos.write(entry.rawContent.toByteArray(Charsets.UTF_8))
                    bos.flush()
                    // Forces the bytes onto the storage device before returning, so the report can
                    // survive the process dying right after, as it does in the crash handler that
                    // calls this.
                    fos.fd.sync()
                }
            }
            // Success is also logged at error level.
            Log.e(TAG, "Crash log saved: ${logFile.absolutePath}")
            true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to write crash log", e)
            false
        }
    }

    /**
     * Sections appear in a fixed order: header, device, app version, memory and then the stack
     * trace, which is appended without an extra trailing line.
     */
    private fun buildReport(
        date: Date,
        thread: Thread,
        throwable: Throwable,
        context: Context
    ): String {
        val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        return buildString {
            appendLine("=== CRASH REPORT ===")
            appendLine("Timestamp: ${dateFormat.format(date)}")
            appendLine("Thread: ${thread.name} (id=${thread.id})")
            
            appendLine()
            appendLine("--- Device Info ---")
            appendLine("Brand: ${Build.BRAND}")
            appendLine("Model: ${Build.MODEL}")
            appendLine("Device: ${Build.DEVICE}")
            appendLine("Hardware: ${Build.HARDWARE}")
            appendLine("OS: Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
            
            val (versionName, versionCode) = getAppVersion(context)
            appendLine("App Version: $versionName ($versionCode)")
            
            appendLine()
            appendLine("--- Memory Info ---")
            appendMemoryInfo(context)
            
            appendLine()
            appendLine("--- Stack Trace ---")
            append(getFullStackTrace(throwable))
        }
    }

    private fun buildJavaScriptReport(
        date: Date,
        source: String,
        message: String,
        stack: String?,
        isFatal: Boolean,
        context: Context
    ): String {
        val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        return buildString {
            appendLine("=== JS ERROR REPORT ===")
            appendLine("Timestamp: ${dateFormat.format(date)}")
            appendLine("Thread: JavaScript ($source)")
            appendLine("Source: $source")
            appendLine("Fatal: $isFatal")

            appendLine()
            appendLine("--- Device Info ---")
            appendLine("Brand: ${Build.BRAND}")
            appendLine("Model: ${Build.MODEL}")
            appendLine("Device: ${Build.DEVICE}")
            appendLine("Hardware: ${Build.HARDWARE}")
            appendLine("OS: Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")

            val (versionName, versionCode) = getAppVersion(context)
            appendLine("App Version: $versionName ($versionCode)")

            appendLine()
            appendLine("--- Memory Info ---")
            appendMemoryInfo(context)

            appendLine()
            appendLine("--- Message ---")
            appendLine(message)

            appendLine()
            appendLine("--- Stack Trace ---")
            // A null or blank stack falls back to repeating the message, so the section is never
            // left empty.
            if (!stack.isNullOrBlank()) {
                append(stack)
            } else {
                append(message)
            }
        }
    }

    private fun getFullStackTrace(throwable: Throwable): String {
        // Closing the PrintWriter flushes it into the StringWriter before sw.toString() reads the
        // text.
        return StringWriter().use { sw ->
            PrintWriter(sw).use { pw ->
                throwable.printStackTrace(pw)
            }
            sw.toString()
        }
    }

    private fun StringBuilder.appendMemoryInfo(context: Context) {
        try {
            val runtime = Runtime.getRuntime()
            // Used heap is the allocated heap minus its free part. Dividing by 1048576 (1024 ×
            // 1024) truncates to whole MB, so 3,000,000 bytes shows as 2MB.
            val usedMem = runtime.totalMemory() - runtime.freeMemory()
            val maxMem = runtime.maxMemory()
            appendLine("JVM Heap: ${usedMem / 1048576}MB used / ${maxMem / 1048576}MB max")
            
            // The safe cast means a missing or unexpected service only drops the system RAM lines.
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
            if (am != null) {
                val memInfo = ActivityManager.MemoryInfo()
                am.getMemoryInfo(memInfo)
                appendLine("System RAM: ${memInfo.availMem / 1048576}MB available / ${memInfo.totalMem / 1048576}MB total")
                appendLine("Low Memory: ${memInfo.lowMemory}")
            }
        } catch (e: Exception) {
            // Lines appended before the failure stay in place, and this marker follows them.
            appendLine("(unavailable)")
        }
    }

    private fun getAppVersion(context: Context): Pair<String, Int> {
        return try {
            // Flag 0 asks for the basic package info only.
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            Pair(
                packageInfo.versionName ?: "unknown",
                @Suppress("DEPRECATION") packageInfo.versionCode
            )
        } catch (e: PackageManager.NameNotFoundException) {
            // Only NameNotFoundException is caught; any other exception propagates into the entry
            // builders.
            Pair("unknown", 0)
        }
    }
}
