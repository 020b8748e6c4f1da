/*
 * Tests the dialog that AppUpdateChecker shows on a cold start. Each test gives the server a
 * latest version code, launches MainActivity, waits for the check, and then inspects the shown
 * AlertDialog and its buttons. The crash tests expect the app's own version code to be 1, so a
 * latest code of 2 offers an update and 1 does not.
 */
package com.synolio.app.a03744e7aca4.update

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.widget.TextView
import apiserver.ApiServer
import com.synolio.app.a03744e7aca4.MainActivity
import com.synolio.app.a03744e7aca4.R
import com.synolio.app.a03744e7aca4.awaitDaemon
import com.synolio.app.a03744e7aca4.config.MeooConfig
import com.synolio.app.a03744e7aca4.newProcess
import com.synolio.app.a03744e7aca4.startApiServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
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
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class AppUpdateCheckerTest {
    /**
     * The field is nullable so that tearDown can skip the stop when a test failed before it
     * started a server.
     */
    private var server: ApiServer? = null

    @Before
    fun setUp() = newProcess()

    @After
    fun tearDown() {
        server?.stop()
    }

    private fun launch(): Activity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The check runs on the daemon thread, so the dialog can be looked for only after this
        // wait.
        awaitDaemon()
        return activity
    }

    /**
     * getLatestAlertDialog returns the most recently built AlertDialog or null; this helper also
     * requires it to be showing.
     */
    private fun shownDialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog().also { assertTrue(it.isShowing) }

    @Test
    fun newerVersionShowsTheDialogAndLaterDismissesIt() {
        server = startApiServer(latestVersionCode = 2)
        val activity = launch()

        val dialog = shownDialog()
        // The version line is the app_update_version string formatted with the server's
        // versionName.
        assertEquals(
            activity.getString(R.string.app_update_version, "1.1.0"),
            dialog.findViewById<TextView>(R.id.app_update_version).text.toString()
        )
        dialog.findViewById<TextView>(R.id.app_update_later).performClick()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun nowOpensTheDownloadAddress() {
        server = startApiServer(latestVersionCode = 2)
        val activity = launch()

        shownDialog().findViewById<TextView>(R.id.app_update_now).performClick()

        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The intent carries the downloadUrl exactly as the server sent it, opened with
        // ACTION_VIEW.
        assertEquals("https://localhost:18443/downloads/app-1.1.0.apk", intent.dataString)
    }

    @Test
    fun nowWithNoBrowserShowsAToast() {
        server = startApiServer(latestVersionCode = 2)
        val activity = launch()
        // checkActivities(true) makes startActivity throw ActivityNotFoundException when nothing
        // resolves the intent, as on a device with no browser. The checker is expected to catch
        // this and show a toast.
        shadowOf(activity.application).checkActivities(true)

        shownDialog().findViewById<TextView>(R.id.app_update_now).performClick()

        assertEquals(activity.getString(R.string.app_update_open_failed), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun noDialogWhenTheServerVersionIsNotNewer() {
        // With equal codes the server answers that no update is available, because the latest code
        // is not greater than the current one.
        server = startApiServer(latestVersionCode = 1)
        launch()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun noDialogWhenBaseUrlIsNotHttps() {
        // A plain http server that would offer the update if the app asked it.
        server = startApiServer(latestVersionCode = 2, tls = false)
        // The config is loaded first so that the field holds its configured value, which finally
        // puts back to keep it from leaking into later tests.
        MeooConfig.init(RuntimeEnvironment.getApplication())
        val baseUrl = MeooConfig::class.java.getDeclaredField("baseUrl").apply { isAccessible = true }
        val configured = baseUrl.get(null)
        // The http URL uses the port where the plain server listens, so the only reason left for
        // no dialog is that the checker refuses a non-https base URL.
        baseUrl.set(null, "http://localhost:18443")
        try {
            launch()
        } finally {
            baseUrl.set(null, configured)
        }
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }
}
