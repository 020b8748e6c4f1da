/*
 * Tests the first-run result events that AppRuntimeReporter posts to the API server. Each test
 * starts from cleared singletons and a fresh server, moves the activity or the main looper's
 * clock, and reads the JSON bodies recorded on the runtime-event path. The events carry success,
 * error, timeout or aborted as their status.
 */
package com.synolio.app.a03744e7aca4.logger

import android.os.Looper
import apiserver.ApiServer
import com.synolio.app.a03744e7aca4.MainActivity
import com.synolio.app.a03744e7aca4.awaitDaemon
import com.synolio.app.a03744e7aca4.newProcess
import com.synolio.app.a03744e7aca4.startApiServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class AppRuntimeReporterTest {
    private lateinit var server: ApiServer

    @Before
    fun setUp() {
        newProcess()
        server = startApiServer()
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Advances Robolectric's main-looper clock and runs every delayed task that falls due, so the
     * 1 s and 15 s delays pass without real waiting.
     */
    private fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    private fun events(): List<JSONObject> {
        // Waits first so that a post started on the daemon thread has reached the server before
        // its record is read.
        awaitDaemon()
        return server.received(ApiServer.RUNTIME_EVENT_PATH).map(::JSONObject)
    }

    @Test
    fun contentAppearedIsOneSuccessAndFirstColdStartOncePerBuild() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // Success waits 1 s after the content appears; the timeout that follows sends nothing.
        assertEquals(0, events().size)
        // By 15 s the timeout has passed too, yet only one event is expected, so a result that was
        // already sent keeps the timeout from sending another.
        idleFor(15_000)

        val first = events().single()
        assertEquals("apk_first_run_result", first.getString("eventType"))
        assertEquals("success", first.getString("status"))
        assertEquals("a03744e7aca4", first.getString("projectId"))
        assertTrue(first.getLong("durationMs") >= 0)
        assertTrue(first.getBoolean("isFirstColdStart"))

        // The second start is for the same build. The flag lives in shared preferences, which
        // newProcess does not touch, so isFirstColdStart turns false.
        newProcess()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        idleFor(1_000)
        val second = events().let { assertEquals(2, it.size); it[1] }
        assertEquals("success", second.getString("status"))
        assertFalse(second.getBoolean("isFirstColdStart"))
    }

    @Test
    fun errorIsReportedAtOnceWithItsMessage() {
        // No activity or looper time is involved, so an error is posted straight away.
        AppRuntimeReporter.reportFirstRunError(RuntimeEnvironment.getApplication(), "boom")

        val event = events().single()
        assertEquals("error", event.getString("status"))
        assertEquals("boom", event.getString("message"))
    }

    @Test
    fun noResultWithinFifteenSecondsIsATimeout() {
        // Getting the application runs MainApplication.onCreate under lazy loading, which starts
        // the 15 s monitor with no activity at all.
        RuntimeEnvironment.getApplication()
        idleFor(14_999)
        assertEquals(0, events().size)
        // Nothing is sent at 14 999 ms and the timeout is sent 1 ms later, so the limit is exactly
        // 15 000 ms from the monitor's start.
        idleFor(1)

        assertEquals("timeout", events().single().getString("status"))
    }

    @Test
    fun backgroundBeforeAResultIsAnAbort() {
        // The activity is stopped without ever resuming, so no content is reported; 700 ms is
        // enough for the abort, well before the 15 s timeout.
        Robolectric.buildActivity(MainActivity::class.java).create().start().stop()
        idleFor(700)

        val event = events().single()
        assertEquals("aborted", event.getString("status"))
        assertEquals("background_before_result", event.getString("reason"))
    }
}
