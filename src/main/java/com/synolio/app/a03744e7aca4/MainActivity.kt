/*
 * Shows a single TextView holding the app name as the whole screen and starts the update check on
 * every onCreate. It reports first-run content only after that view has been laid out, so the
 * report follows the first drawn screen rather than onCreate itself.
 */
package com.synolio.app.a03744e7aca4

import android.app.Activity
import android.os.Bundle
import android.widget.TextView
import com.synolio.app.a03744e7aca4.logger.AppRuntimeReporter
import com.synolio.app.a03744e7aca4.update.AppUpdateChecker

/**
 * React Native draws the screens from the JavaScript bundle; that host is not part of this tree,
 * so a plain view stands in its place.
 */
class MainActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val content = TextView(this).apply { setText(R.string.app_name) }
        setContentView(content)
        AppUpdateChecker.checkOnColdStart(this)
        // Runs once the view is attached and laid out, i.e. its first content is on screen.
        content.post { AppRuntimeReporter.reportFirstRunContentAppeared(this) }
    }
}
