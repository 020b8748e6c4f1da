/*
 * Checks what MainApplication does before any activity runs. newProcess clears the singletons'
 * static state first, and with LazyApplication on, the application is created only when the test
 * first reaches it.
 */
package com.synolio.app.a03744e7aca4

import android.content.Context
import com.synolio.app.a03744e7aca4.config.MeooConfig
import com.synolio.app.a03744e7aca4.logger.CrashLogger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class ColdStartTest {
    @Before
    fun setUp() = newProcess()

    @Test
    fun launchLoadsConfigInstallsCrashHandlerAndStartsFirstRunMonitor() {
        val controller = Robolectric.buildActivity(MainActivity::class.java)
        val app = controller.get().application

        assertTrue(app is MainApplication)
        assertEquals("a03744e7aca4", MeooConfig.projectId)
        assertEquals("https://localhost:18443", MeooConfig.baseUrl)
        val handler = Thread.getDefaultUncaughtExceptionHandler()!!
        // Matching the prefix of the class name also accepts a nested or lambda class declared
        // inside CrashLogger.
        assertTrue(handler.javaClass.name.startsWith(CrashLogger::class.java.name))
        // Before any content appears, only the running monitor marks this build's first cold start.
        val prefs = app.getSharedPreferences("meoo_app_runtime_reporter", Context.MODE_PRIVATE)
        // The key is prefixed with the project id, so the flag is kept apart for each project id.
        assertTrue(prefs.getBoolean("a03744e7aca4:first_cold_start_seen", false))
        // The activity lifecycle is driven only after the assertions, so nothing MainActivity does
        // could have set the flag they read.
        controller.setup()
    }
}
