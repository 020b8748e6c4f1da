/*
 * Unit-tests MetroConnectionState and MetroStatusUrlBuilder on the plain JVM, with no Robolectric
 * runner. A new state starts as METRO_UNREACHABLE, a status success makes it CONNECTED, and a lost
 * local network outranks both. The URL builder keeps scheme, host and port and swaps the rest for
 * /status.
 */
package com.synolio.app.a03744e7aca4

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class MetroConnectionTest {
    @Test
    fun localOfflineComesBeforeMetroUnreachable() {
        val state = MetroConnectionState()
        assertEquals(MetroConnectionStatus.METRO_UNREACHABLE, state.status)
        state.markStatusSucceeded()
        assertEquals(MetroConnectionStatus.CONNECTED, state.status)
        state.markLocalNetworkAvailable(false)
        assertEquals(MetroConnectionStatus.LOCAL_OFFLINE, state.status)
        // Getting the network back does not restore CONNECTED; the state stays unreachable until
        // another status success.
        state.markLocalNetworkAvailable(true)
        assertEquals(MetroConnectionStatus.METRO_UNREACHABLE, state.status)
    }

    @Test
    fun statusFailureDropsAvailabilityOnlyOnTheLastAttempt() {
        val state = MetroConnectionState()
        state.markStatusSucceeded()
        // Attempt 1 of 3 leaves CONNECTED in place; only the last attempt, 3 of 3, drops it.
        state.markStatusFailed(1, 3)
        assertEquals(MetroConnectionStatus.CONNECTED, state.status)
        state.markStatusFailed(3, 3)
        assertEquals(MetroConnectionStatus.METRO_UNREACHABLE, state.status)
    }

    @Test
    fun guideOverlayShowsAtMostOnce() {
        val shown = MetroConnectionState()
        assertTrue(shown.shouldShowGuideOverlay())
        shown.markGuideOverlayShown()
        assertFalse(shown.shouldShowGuideOverlay())

        // Dismissing without ever showing also counts, so the overlay is offered at most once
        // either way.
        val dismissed = MetroConnectionState()
        dismissed.dismissGuideOverlay()
        assertFalse(dismissed.shouldShowGuideOverlay())
    }

    @Test
    fun bundleUrlGivesItsStatusUrl() {
        assertEquals(
            "http://localhost:8081/status",
            MetroStatusUrlBuilder.fromBundleUrl("http://localhost:8081/index.bundle?platform=android&dev=true")
        )
        // The path, here a single segment, is replaced just as a bundle path with a query is.
        assertEquals("https://metro.example:443/status", MetroStatusUrlBuilder.fromBundleUrl("https://metro.example:443/a"))
    }

    @Test
    fun badBundleUrlGivesNull() {
        for (input in listOf(null, " ", "/index.bundle", "ftp://host:21/index.bundle", "http://bad host/x")) {
            // The input is passed as the assertion message, so a failure names the URL that did
            // not give null.
            assertNull(input, MetroStatusUrlBuilder.fromBundleUrl(input))
        }
    }
}
