/*
 * Runs once per process before any activity starts. It loads the config, installs the crash
 * handler, uploads crash logs left from earlier runs, then installs the runtime reporter and
 * starts its first-run monitor.
 */
package com.synolio.app.a03744e7aca4

import android.app.Application
import com.synolio.app.a03744e7aca4.config.MeooConfig
import com.synolio.app.a03744e7aca4.logger.AppRuntimeReporter
import com.synolio.app.a03744e7aca4.logger.CrashLogger
import com.synolio.app.a03744e7aca4.logger.CrashUploader

class MainApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        MeooConfig.init(this)
        CrashLogger.install(this)
        CrashUploader.uploadPending()
        AppRuntimeReporter.install(this)
        AppRuntimeReporter.startFirstRunMonitor(this)
    }
}
