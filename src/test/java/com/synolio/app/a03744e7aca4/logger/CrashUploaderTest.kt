/*
 * Tests CrashUploader.uploadPending against the API server. setUp writes one native crash entry
 * and one JavaScript entry into the app's crash_logs folder and then starts the server. Each test
 * checks the bodies that were posted and which log files remain afterwards.
 */
package com.synolio.app.a03744e7aca4.logger

import android.app.Application
import apiserver.ApiServer
import com.synolio.app.a03744e7aca4.awaitDaemon
import com.synolio.app.a03744e7aca4.startApiServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CrashUploaderTest {
    private lateinit var server: ApiServer
    private lateinit var names: Set<String>

    @Before
    fun setUp() {
        // MainApplication has installed CrashLogger for this app.
        val app: Application = RuntimeEnvironment.getApplication()
        val logDir = File(app.filesDir, "crash_logs")
        val crash = CrashLogWriter.buildEntry(Thread.currentThread(), RuntimeException("native"), app)
        val jsError = CrashLogWriter.buildJavaScriptEntry("window", "js", "at f (a.js:1:1)", false, app)
        CrashLogWriter.writeEntryToFile(logDir, crash)
        CrashLogWriter.writeEntryToFile(logDir, jsError)
        names = setOf(crash.fileName, jsError.fileName)
        server = startApiServer()
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun pendingLogsArePostedWithTheirFieldsAndDeleted() {
        CrashUploader.uploadPending()
        awaitDaemon()

        val bodies = server.received(ApiServer.CRASH_REPORT_PATH).map(::JSONObject)
        // Each body names its file, so the set shows that both entries were posted and no other
        // file was.
        assertEquals(names, bodies.map { it.getString("fileName") }.toSet())
        for (body in bodies) {
            assertEquals("android", body.getString("platform"))
            assertEquals("a03744e7aca4", body.getString("projectId"))
            assertEquals(1, body.getInt("appVersionCode"))
            // rawContent holds the whole text of the file, and the stack trace field is a part of
            // it.
            assertEquals(true, body.getString("rawContent").contains(body.getString("stackTrace")))
        }
        // Each upload that gets a 200 answer deletes its file, so none stays pending.
        assertEquals(emptyList<CrashLogEntry>(), CrashLogger.pendingCrashLogs)
    }

    @Test
    fun failingAnswerKeepsTheLogsAndStops() {
        server.setAvailable(false)

        CrashUploader.uploadPending()
        awaitDaemon()

        // Two logs are pending but only one POST is recorded, because the first 503 ends the run;
        // both files remain for a later try.
        assertEquals(1, server.received(ApiServer.CRASH_REPORT_PATH).size)
        assertEquals(names, CrashLogger.pendingCrashLogs.map { it.fileName }.toSet())
    }
}
