/*
 * Drives one launch of MainActivity and prints three results to standard output. These are the
 * text of the screen's view, the three texts of the update dialog if one is showing, and the log
 * messages under the sample_dev tag.
 */
package com.synolio.app.a03744e7aca4

import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import java.time.Duration

/**
 * The start command's launcher (run-app.sh), not a test: it does the Android host's part under
 * Robolectric, launching MainActivity through the manifest, and prints what the screen shows and
 * the first-run result. It needs the API server stand-in, so the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    @Test
    fun launch() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Lets the update check finish on the daemon thread, and runs what it posted to the main
        // looper, before the dialog is looked up.
        awaitDaemon()
        // The screen's view is the first child of the content frame, which MainActivity fills with
        // a single TextView.
        val content = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as TextView
        println("screen: ${content.text}")
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        if (dialog?.isShowing == true) {
            for (id in listOf(R.id.app_update_version, R.id.app_update_now, R.id.app_update_later)) {
                println("update dialog: ${dialog.findViewById<TextView>(id).text}")
            }
        } else {
            println("update dialog: none")
        }
        // One second of main-looper time covers the 1 s delay before a first-run success is sent;
        // the second wait lets that send finish before the log is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        awaitDaemon()
        println("first-run result: " + ShadowLog.getLogsForTag("sample_dev").joinToString { it.msg })
    }
}
