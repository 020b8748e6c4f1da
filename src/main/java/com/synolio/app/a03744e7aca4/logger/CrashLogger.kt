package com.synolio.app.a03744e7aca4.logger

import android.content.Context

import java.io.File

object CrashLogger {

    private const val CRASH_LOG_DIR = "crash_logs"
    private const val MAX_LOG_SIZE_BYTES = 30L * 1024 * 1024 // 30 MB

    private lateinit var appContext: Context
    private lateinit var logDir: File

    /**
     * Install the crash logger.
     * Preserves the original default handler and delegates to it after logging.
     */
    fun install(context: Context) {
        // The handler lives for the whole process, so it keeps the application context rather than
        // a shorter-lived one.
        appContext = context.applicationContext
        logDir = File(appContext.filesDir, CRASH_LOG_DIR).also { it.mkdirs() }

        // Captured before replacement so that crashes still reach the previous handler. If it is
        // null, nothing runs after logging.
        val originalHandler = Thread.getDefaultUncaughtExceptionHandler()

        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            // Build the log in memory, persist it to disk and start an upload.
            // A successful upload removes the file again.
            val entry = CrashLogWriter.buildEntry(thread, throwable, appContext)

            CrashLogWriter.writeEntryToFile(logDir, entry)

            // The file is deleted only after a confirmed upload. Otherwise it stays on disk and
            // appears in pendingCrashLogs.
            CrashUploader.tryUploadAsync(entry) { uploaded ->
                if (uploaded) {
                    File(logDir, entry.fileName).delete()
                }
            }

            // Always delegate to the original handler
            originalHandler?.uncaughtException(thread, throwable)
        }

        // The 30 MB cap is checked once per install, not after each crash.
        CrashLogReader.enforceStorageCap(logDir, MAX_LOG_SIZE_BYTES)
    }

    /** Retrieve all pending crash logs. */
    val pendingCrashLogs: List<CrashLogEntry>
        get() {
            // Before install(), this throws IllegalStateException.
            check(::logDir.isInitialized) { "CrashLogger.install() must be called first" }
            return CrashLogReader.readAll(logDir)
        }

    /** Delete a single crash log. */
    fun deleteCrashLog(fileName: String): Boolean {
        check(::logDir.isInitialized) { "CrashLogger.install() must be called first" }
        return CrashLogReader.delete(logDir, fileName)
    }

    /** Delete ALL pending crash logs. */
    fun deleteAllCrashLogs() {
        check(::logDir.isInitialized) { "CrashLogger.install() must be called first" }
        CrashLogReader.deleteAll(logDir)
    }
}
