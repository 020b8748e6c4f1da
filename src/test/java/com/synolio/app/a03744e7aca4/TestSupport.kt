/*
 * Holds the helpers shared by the Robolectric tests. They start the API server on the port and
 * keystore named by system properties, drain the daemon thread, and reset the app's singletons so
 * that each test begins as a fresh process would.
 */
package com.synolio.app.a03744e7aca4

import android.os.Looper
import apiserver.ApiServer
import com.synolio.app.a03744e7aca4.logger.AppRuntimeReporter
import com.synolio.app.a03744e7aca4.logger.CrashLogger
import com.synolio.app.a03744e7aca4.update.AppUpdateChecker
import com.synolio.app.a03744e7aca4.utils.ThreadUtils
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Modifier
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** The API server stand-in on the port that assets/meoo-config.json names; plain http without TLS. */
fun startApiServer(latestVersionCode: Long = 2L, tls: Boolean = true): ApiServer =
    ApiServer(
        System.getProperty("api.port").toInt(),
        if (tls) System.getProperty("api.keystore") else null,
        null,
        latestVersionCode,
        "1.1.0"
    )

/** Waits for the tasks already handed to the daemon thread, then runs what they posted to the main thread. */
fun awaitDaemon() {
    val done = CountDownLatch(1)
    // The latch task is queued behind the earlier daemon tasks, so it counts down only once they
    // are done.
    ThreadUtils.runOnDaemonThread { done.countDown() }
    // A twenty-second limit keeps a stuck task from hanging the run; check throws
    // IllegalStateException with this message when the wait runs out.
    check(done.await(20, TimeUnit.SECONDS)) { "daemon thread still busy" }
    shadowOf(Looper.getMainLooper()).idle()
}

/**
 * Robolectric keeps the app's singletons across tests: this clears what they hold for one
 * process, as a new process would start.
 */
fun newProcess() {
    for (type in listOf(AppRuntimeReporter::class.java, AppUpdateChecker::class.java, CrashLogger::class.java)) {
        for (field in type.declaredFields) {
            // Kotlin objects keep their properties in static fields. The final ones, such as
            // INSTANCE and val constants, cannot be set and are left alone.
            if (!Modifier.isStatic(field.modifiers) || Modifier.isFinal(field.modifiers)) continue
            field.isAccessible = true
            // Boolean, long and int fields go back to their zero values, because field.set cannot
            // put null into a primitive field; every other type becomes null.
            field.set(null, when (field.type) {
                Boolean::class.javaPrimitiveType -> false
                Long::class.javaPrimitiveType -> 0L
                Int::class.javaPrimitiveType -> 0
                else -> null
            })
        }
    }
}
