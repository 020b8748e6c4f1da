/*
 * Reads a JSON file from the APK assets once per process and exposes its values as read-only
 * properties, which other code such as the runtime reporter reads afterwards. init must run before
 * those reads; until then, and for any key that is missing or blank, a property keeps null or the
 * default base URL.
 */
package com.synolio.app.a03744e7aca4.config

import android.content.Context
import android.util.Log
import org.json.JSONObject

/**
 * APK 构建时写入的运行时配置（assets/meoo-config.json）。
 */
object MeooConfig {

    private const val TAG = "MeooConfig"
    private const val CONFIG_FILE = "meoo-config.json"
    private const val DEFAULT_BASE_URL = "https://api.sample-platform.example"

    /**
     * Set after the first attempt ends, whether it succeeded or not, so a missing or broken file
     * is never read again. Volatile lets the unlocked check in init see the value.
     */
    @Volatile
    private var loaded = false

    var projectId: String? = null
        private set
    var baseUrl: String = DEFAULT_BASE_URL
        private set
    var createType: String? = null
        private set
    var apkBuildId: String? = null
        private set
    var apkBuildTaskId: String? = null
        private set
    var apkBuildTimestamp: Long? = null
        private set
    var creatorUserId: String? = null
        private set

    /**
     * 初始化配置。空白值视为未配置；读取失败时只记录日志，之后不再重试。
     */
    fun init(context: Context) {
        if (loaded) return
        synchronized(this) {
            // The second check inside the lock stops a thread that waited on the lock from parsing
            // again after another thread has finished.
            if (loaded) return
            try {
                context.assets.open(CONFIG_FILE).use { input ->
                    val text = input.bufferedReader(Charsets.UTF_8).readText()
                    val json = JSONObject(text)
                    projectId = json.optString("projectId", "")
                        .takeIf { it.isNotBlank() }
                    // Unlike the other keys, a blank baseUrl keeps the default instead of becoming
                    // null.
                    json.optString("baseUrl", "")
                        .takeIf { it.isNotBlank() }
                        ?.let { baseUrl = it }
                    createType = json.optString("createType", "")
                        .takeIf { it.isNotBlank() }
                    apkBuildId = json.optString("apkBuildId", "")
                        .takeIf { it.isNotBlank() }
                    apkBuildTaskId = json.optString("apkBuildTaskId", "")
                        .takeIf { it.isNotBlank() }
                    // Zero, negative or missing values become null, for example 0 → null and 42 →
                    // 42.
                    apkBuildTimestamp = json.optLong("apkBuildTimestamp", 0L)
                        .takeIf { it > 0L }
                    creatorUserId = json.optString("creatorUserId", "")
                        .takeIf { it.isNotBlank() }
                }
            } catch (error: Exception) {
                Log.w(TAG, "读取 $CONFIG_FILE 失败", error)
            }
            loaded = true
        }
    }
}
