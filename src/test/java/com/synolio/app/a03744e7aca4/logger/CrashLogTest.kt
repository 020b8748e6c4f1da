/*
 * Tests the crash-log chain. CrashLogger's uncaught-exception handler writes an entry, tries an
 * upload and passes the error on. CrashLogWriter builds native and JavaScript entries, and
 * CrashLogReader reads them back and trims storage. Each test puts CrashLogger over a recording
 * handler and restores the earlier default afterwards; files live in crash_logs under the app's
 * files directory.
 */
package com.synolio.app.a03744e7aca4.logger

import android.app.Application
import apiserver.ApiServer
import com.synolio.app.a03744e7aca4.awaitDaemon
import com.synolio.app.a03744e7aca4.startApiServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CrashLogTest {
    private lateinit var app: Application
    private lateinit var logDir: File
    private var previousHandler: Thread.UncaughtExceptionHandler? = null
    /**
     * These are the errors that CrashLogger passed on to the handler it found when it was
     * installed.
     */
    private val handedOn = mutableListOf<Throwable>()

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        logDir = File(app.filesDir, "crash_logs")
        // A fresh handler over a recording one, rather than over the installs of earlier tests.
        previousHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, error -> handedOn.add(error) }
        CrashLogger.install(app)
    }

    @After
    fun tearDown() = Thread.setDefaultUncaughtExceptionHandler(previousHandler)

    /**
     * Sends the error straight to the default handler, as the runtime does for an uncaught
     * exception. It then waits for the daemon work, which includes the upload attempt. The server
     * is stopped even when an assertion or the wait fails.
     */
    private fun crash(server: ApiServer): Throwable {
        val error = IllegalStateException("boom")
        try {
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), error)
            awaitDaemon()
        } finally {
            server.stop()
        }
        return error
    }

    @Test
    fun uncaughtExceptionIsWrittenAndHandedOn() {
        // With every answer a 503 the upload fails, so the entry stays pending and can be read
        // back.
        val error = crash(startApiServer().apply { setAvailable(false) })

        assertEquals(listOf(error), handedOn)
        val entry = CrashLogger.pendingCrashLogs.single()
        assertTrue(entry.fileName, entry.fileName.matches(Regex("crash_.+\\.txt")))
        // The thread name has the form "name (id=N)", built from the crashing thread.
        assertEquals("${Thread.currentThread().name} (id=${Thread.currentThread().id})", entry.threadName)
        assertEquals("1.0.0", entry.appVersionName)
        assertEquals(1, entry.appVersionCode)
        // The stack trace opens with Throwable.toString(), which is the class name, a colon, and
        // the message.
        assertTrue(entry.stackTrace.startsWith("java.lang.IllegalStateException: boom"))
    }

    @Test
    fun uploadedCrashIsDeleted() {
        val server = startApiServer()
        crash(server)

        // After a 200 answer the file is deleted, and the error is still passed on exactly once.
        val body = JSONObject(server.received(ApiServer.CRASH_REPORT_PATH).single())
        assertTrue(body.getString("stackTrace").startsWith("java.lang.IllegalStateException: boom"))
        assertEquals(emptyList<CrashLogEntry>(), CrashLogger.pendingCrashLogs)
        assertEquals(1, handedOn.size)
    }

    @Test
    fun javaScriptErrorReadsBackWithItsTaggedStack() {
        // The arguments are the source, the message, the stack and the fatal flag.
        val entry = CrashLogWriter.buildJavaScriptEntry("window", "boom", "at render (App.js:1:2)", true, app)

        assertTrue(CrashLogWriter.writeEntryToFile(logDir, entry))
        val read = CrashLogReader.readAll(logDir).single()
        assertTrue(read.fileName.startsWith("js_error_"))
        assertEquals("JavaScript (window)", read.threadName)
        // The first line is tagged with the source and, because fatal is true, [fatal]; the given
        // stack follows on its own line.
        assertEquals(listOf("[JS_ERROR][window][fatal] boom", "at render (App.js:1:2)"), read.stackTrace.lines())
    }

    @Test
    fun blankJavaScriptStackLeavesOnlyTheTaggedLine() {
        CrashLogWriter.writeEntryToFile(logDir, CrashLogWriter.buildJavaScriptEntry("promise", "rejected", " ", false, app))

        // A blank stack adds no second line, and a non-fatal entry carries no [fatal] tag.
        assertEquals("[JS_ERROR][promise] rejected", CrashLogReader.readAll(logDir).single().stackTrace)
    }

    @Test
    fun pendingLogsAreListedNewestFirstAndDeletedByPlainNameOnly() {
        File(logDir, "crash_old.txt").apply { writeText("Thread: a"); setLastModified(1_000_000L) }
        // The modification times set the listing order: the file stamped 2 000 000 ms sorts ahead
        // of the one stamped 1 000 000 ms.
        File(logDir, "js_error_new.txt").apply { writeText("Thread: b"); setLastModified(2_000_000L) }

        assertEquals(listOf("js_error_new.txt", "crash_old.txt"), CrashLogger.pendingCrashLogs.map { it.fileName })
        // Names that carry a path are refused, even ones that lead back into the same folder, and
        // the file stays; only a plain file name deletes.
        assertFalse(CrashLogger.deleteCrashLog("./crash_old.txt"))
        assertFalse(CrashLogger.deleteCrashLog("../crash_logs/crash_old.txt"))
        assertTrue(File(logDir, "crash_old.txt").exists())
        assertTrue(CrashLogger.deleteCrashLog("crash_old.txt"))
        assertEquals(listOf("js_error_new.txt"), logDir.list()!!.toList())
        CrashLogger.deleteAllCrashLogs()
        assertEquals(0, logDir.list()!!.size)
    }

    @Test
    fun storageCapRemovesTheOldestUntilUnderTheCap() {
        for ((index, name) in listOf("a.txt", "b.txt", "c.txt").withIndex()) {
            // Writes three files of 400 bytes each, 1 200 in all, last modified in the order a, b,
            // c.
            File(logDir, name).apply { writeBytes(ByteArray(400)); setLastModified(1_000_000L * (index + 1)) }
        }

        // With a cap of 1 000 bytes only the oldest file, a.txt, is removed. That leaves 800
        // bytes, which is under the cap.
        CrashLogReader.enforceStorageCap(logDir, 1_000L)

        assertEquals(listOf("b.txt", "c.txt"), logDir.list()!!.sorted())
    }
}
