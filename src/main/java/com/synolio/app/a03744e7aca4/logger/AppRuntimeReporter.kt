/*
 * Sends one result event per monitored launch (success, timeout, error or aborted) to the
 * configured backend as a JSON POST. startFirstRunMonitor opens a run and schedules a 15 s
 * timeout, reportFirstRunContentAppeared schedules success after 1 s, reportFirstRunError reports
 * at once, and the callbacks registered by install schedule an abort when every activity has
 * stopped. All these paths share the active* fields under this object's lock, and
 * reportFirstRunResult lets only the first result of a run through. Whether the run is the first
 * cold start of this build comes from a SharedPreferences flag. MeooConfig.init must run first, or
 * the key falls back to "unknown" and no event is uploaded because there is no project id.
 */
package com.synolio.app.a03744e7aca4.logger

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.content.edit
import com.synolio.app.a03744e7aca4.config.MeooConfig
import com.synolio.app.a03744e7aca4.utils.ThreadUtils
import org.json.JSONObject
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

/**
 * Reports the first-cold-start result for every APK build instance.
 */
object AppRuntimeReporter {
    private const val TAG = "AppRuntimeReporter"
    private const val API_PATH = "/api/agent/app-runtime-event"
    private const val API_KEY = "YOUR_APP_RUNTIME_KEY"
    private const val EVENT_FIRST_RUN_RESULT = "apk_first_run_result"
    private const val PREFS_NAME = "meoo_app_runtime_reporter"
    /**
     * If nothing else is reported first, a "timeout" result is sent this long after
     * startFirstRunMonitor.
     */
    private const val FIRST_RUN_RESULT_TIMEOUT_MS = 15_000L

    private val mainHandler = Handler(Looper.getMainLooper())

    @Volatile
    private var lifecycleInstalled = false
    /**
     * A run counts as open when this equals the current key and activeStartedAt is above zero.
     */
    @Volatile
    private var activePrefKey: String? = null
    @Volatile
    private var activeStartedAt: Long = 0L
    /**
     * Cleared when a run opens and set by the first reportFirstRunResult. It then stays set, so
     * later timers, errors or aborts for the same run are dropped.
     */
    @Volatile
    private var activeResultReported = false
    @Volatile
    private var activeIsFirstColdStart = false
    @Volatile
    private var activeContentAppeared = false
    /**
     * Counts activities that have started but not yet stopped. Zero means no activity is visible.
     */
    @Volatile
    private var startedActivityCount = 0

    fun install(application: Application) {
        if (lifecycleInstalled) return
        synchronized(this) {
            // The flag is set inside the lock before registering, so only one caller registers the
            // callbacks.
            if (lifecycleInstalled) return
            lifecycleInstalled = true
        }
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
            override fun onActivityStarted(activity: Activity) {
                synchronized(this@AppRuntimeReporter) {
                    startedActivityCount += 1
                }
            }
            override fun onActivityResumed(activity: Activity) = Unit
            override fun onActivityPaused(activity: Activity) = Unit
            override fun onActivityStopped(activity: Activity) {
                val shouldCheck = synchronized(this@AppRuntimeReporter) {
                    // coerceAtLeast keeps the count at zero when a stop arrives without a matching
                    // counted start, such as for an activity started before install.
                    startedActivityCount = (startedActivityCount - 1).coerceAtLeast(0)
                    startedActivityCount == 0
                }
                if (!shouldCheck) return
                // The app went to the background; report an abort if no result arrives meanwhile.
                mainHandler.postDelayed({
                    val startedAt = synchronized(this@AppRuntimeReporter) {
                        // These checks run 700 ms after the last stop. The abort is cancelled if
                        // an activity is visible again, a result was already sent, content
                        // appeared, or no run is open.
                        if (startedActivityCount > 0 || activeResultReported || activeContentAppeared || activeStartedAt <= 0L) return@postDelayed
                        activeStartedAt
                    }
                    reportFirstRunResult(
                        application.applicationContext,
                        "aborted",
                        "background_before_result",
                        startedAt
                    )
                }, BACKGROUND_CONFIRM_DELAY_MS)
            }
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
            override fun onActivityDestroyed(activity: Activity) = Unit
        })
    }

    fun startFirstRunMonitor(context: Context) {
        val appContext = context.applicationContext
        val startedAt: Long
        synchronized(this) {
            val prefKey = firstColdStartPrefKey()
            // If a run for the same key is already open, the call returns without resetting it, so
            // repeated calls keep the first start time and a single timeout.
            if (activePrefKey == prefKey && activeStartedAt > 0L) return
            activePrefKey = prefKey
            activeStartedAt = System.currentTimeMillis()
            activeResultReported = false
            activeContentAppeared = false
            // This runs once per opened run. It is true only if this key has never been stored on
            // the device before.
            activeIsFirstColdStart = markFirstColdStart(appContext, prefKey)
            startedAt = activeStartedAt
        }

        // The timeout also fires when content has appeared; only the activeResultReported check in
        // reportFirstRunResult decides whether it is sent.
        mainHandler.postDelayed({
            reportFirstRunResult(appContext, "timeout", "content_appeared_timeout", startedAt)
        }, FIRST_RUN_RESULT_TIMEOUT_MS)
    }

    /**
     * Reports success after a short delay; only the first result of a run is sent.
     */
    fun reportFirstRunContentAppeared(context: Context) {
        val appContext = context.applicationContext
        val startedAt: Long
        synchronized(this) {
            val prefKey = firstColdStartPrefKey()
            // Opens a run if none is open, so success can be reported even when
            // startFirstRunMonitor was never called.
            if (activePrefKey != prefKey || activeStartedAt <= 0L) {
                activePrefKey = prefKey
                activeStartedAt = System.currentTimeMillis()
                activeResultReported = false
                activeIsFirstColdStart = markFirstColdStart(context.applicationContext, prefKey)
            }
            // Set right away, which suppresses a pending background abort even before the delayed
            // success is sent.
            activeContentAppeared = true
            startedAt = activeStartedAt
        }
        // If another result is reported during this second, the success is dropped.
        mainHandler.postDelayed({
            reportFirstRunResult(appContext, "success", "content_appeared", startedAt)
        }, CONTENT_APPEARED_CONFIRM_DELAY_MS)
    }

    fun reportFirstRunError(context: Context, message: String?) {
        val startedAt = synchronized(this) {
            val prefKey = firstColdStartPrefKey()
            if (activePrefKey != prefKey || activeStartedAt <= 0L) {
                activePrefKey = prefKey
                activeStartedAt = System.currentTimeMillis()
                activeResultReported = false
                activeIsFirstColdStart = markFirstColdStart(context.applicationContext, prefKey)
            }
            activeStartedAt
        }
        // Reported immediately without delay. A long message is cut to 500 characters in upload.
        reportFirstRunResult(context.applicationContext, "error", "js_error", startedAt, message)
    }

    private fun firstColdStartPrefKey(): String {
        val buildId = MeooConfig.apkBuildId
            ?: MeooConfig.projectId
            ?: "unknown"
        // For example, apkBuildId "b1" gives "b1:first_cold_start_seen". With no build id and no
        // project id, the key is "unknown:first_cold_start_seen".
        return buildId + ":first_cold_start_seen"
    }

    private fun markFirstColdStart(context: Context, prefKey: String): Boolean {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val seen = prefs.getBoolean(prefKey, false)
        if (!seen) {
            // The KTX edit block applies the change asynchronously by default, so the flag is
            // written without blocking the locked caller.
            prefs.edit { putBoolean(prefKey, true) }
        }
        return !seen
    }

    private fun reportFirstRunResult(
        context: Context,
        status: String,
        reason: String,
        startedAt: Long,
        message: String? = null
    ) {
        val isFirstColdStart = synchronized(this) {
            // Only one result per run passes this point. Every later call returns here until a new
            // run clears the flag.
            if (activeResultReported) return
            activeResultReported = true
            activeIsFirstColdStart
        }
        Log.i("sample_dev", "$status $reason")
        // With no project id, the run still counts as reported, so no event is ever sent for it.
        val projectId = MeooConfig.projectId.takeUnless { it.isNullOrBlank() } ?: return
        // For example, startedAt 1000 and now 16000 give 15000 ms. coerceAtLeast turns a negative
        // value from a clock change into 0.
        val durationMs = (System.currentTimeMillis() - startedAt).coerceAtLeast(0L)
        // The upload runs off the caller's thread, and any failure is only logged; it is never
        // retried.
        ThreadUtils.runOnDaemonThread {
            try {
                upload(context.applicationContext, projectId, status, reason, durationMs, isFirstColdStart, message)
            } catch (e: Exception) {
                Log.w(TAG, "首次运行结果上报失败", e)
            }
        }
    }

    private fun upload(
        context: Context,
        projectId: String,
        status: String,
        reason: String,
        durationMs: Long,
        isFirstColdStart: Boolean,
        message: String?
    ) {
        val endpoint = MeooConfig.baseUrl.trimEnd('/') + API_PATH
        val connection = URL(endpoint).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.connectTimeout = 3_000
        connection.readTimeout = 3_000
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
        connection.setRequestProperty("X-App-Runtime-Key", API_KEY)
        try {
            val appInfo = getAppInfo(context)
            val payload = JSONObject().apply {
                put("eventType", EVENT_FIRST_RUN_RESULT)
                put("status", status)
                put("reason", reason)
                put("durationMs", durationMs)
                put("isFirstColdStart", isFirstColdStart)
                put("timestamp", System.currentTimeMillis())
                put("projectId", projectId)
                // putIfNotBlank leaves out null or blank values, so optional fields are sent only
                // when they are configured.
                putIfNotBlank("message", message?.take(500))
                putIfNotBlank("createType", MeooConfig.createType)
                putIfNotBlank("apkBuildId", MeooConfig.apkBuildId)
                putIfNotBlank("apkBuildTaskId", MeooConfig.apkBuildTaskId)
                MeooConfig.apkBuildTimestamp?.let { put("apkBuildTimestamp", it) }
                putIfNotBlank("creatorUserId", MeooConfig.creatorUserId)
                put("deviceBrand", Build.BRAND.orEmpty())
                put("deviceModel", Build.MODEL.orEmpty())
                put("osVersion", Build.VERSION.RELEASE.orEmpty())
                put("sdkInt", Build.VERSION.SDK_INT)
                put("appVersionName", appInfo.versionName)
                put("appVersionCode", appInfo.versionCode)
            }
            OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { writer ->
                writer.write(payload.toString())
            }
            // Reading responseCode sends the request and waits up to the read timeout.
            val code = connection.responseCode
            if (code !in 200..299) {
                // A non-2xx status is turned into an exception, which the caller at the upload
                // call site catches and logs.
                throw IllegalStateException("Runtime event upload failed: HTTP $code")
            }
        } finally {
            // Runs on success and on failure, so the connection is released either way.
            connection.disconnect()
        }
    }

    private fun JSONObject.putIfNotBlank(key: String, value: String?) {
        if (!value.isNullOrBlank()) put(key, value)
    }

    private fun getAppInfo(context: Context): AppInfo {
        // API 33 and above use the PackageInfoFlags overload; older versions use the int flag
        // overload.
        val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.packageManager.getPackageInfo(context.packageName, PackageManager.PackageInfoFlags.of(0L))
        } else {
            @Suppress("DEPRECATION")
            context.packageManager.getPackageInfo(context.packageName, 0)
        }
        return AppInfo(
            versionName = packageInfo.versionName.orEmpty(),
            versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                packageInfo.versionCode.toLong()
            }
        )
    }

    private data class AppInfo(
        val versionName: String,
        val versionCode: Long
    )

    /**
     * Wait before sending success, which lets an error reported in the meantime take its place.
     */
    private const val CONTENT_APPEARED_CONFIRM_DELAY_MS = 1_000L
    /**
     * Wait after the last activity stops before an abort is confirmed, so a brief switch between
     * activities does not count.
     */
    private const val BACKGROUND_CONFIRM_DELAY_MS = 700L
}
