/*
 * Sends stored crash logs to a server as JSON POST requests. uploadPending runs on a daemon thread
 * and reads the pending entries from CrashLogger. It posts them one at a time through uploadOne
 * and deletes each entry only after a 2xx response. tryUploadAsync posts a single entry with a
 * shorter timeout and reports the result through a callback. Both do nothing over the network when
 * MeooConfig.projectId is null or blank.
 */
package com.synolio.app.a03744e7aca4.logger

import android.util.Log

import com.synolio.app.a03744e7aca4.config.MeooConfig
import com.synolio.app.a03744e7aca4.utils.ThreadUtils

import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

/**
 * 崩溃日志上报器
 *
 * 冷启动时扫描 pending 崩溃日志并批量上报，同时支持崩溃发生时即时尝试上报。
 *
 * API: POST {baseUrl}/api/agent/crash-report
 * Header: X-Crash-Key
 */
object CrashUploader {

    private const val TAG = "CrashUploader"

    private const val CRASH_API_PATH = "/api/agent/crash-report"

    private const val CRASH_API_KEY = ""

    /**
     * Used for both connectTimeout and readTimeout, so an immediate upload can wait about 3 s to
     * connect and another 3 s for the response, against 10 s each for the default path.
     */
    private const val IMMEDIATE_TIMEOUT_MS = 3000

    /**
     * 冷启动时扫描并上报所有 pending 日志
     */
    fun uploadPending() {
        ThreadUtils.runOnDaemonThread {
            try {
                val projectId = MeooConfig.projectId
                // Nothing is sent and nothing is deleted, so pending logs stay for a later cold
                // start that has a project id.
                if (projectId.isNullOrBlank()) return@runOnDaemonThread

                val pending = CrashLogger.pendingCrashLogs
                if (pending.isEmpty()) return@runOnDaemonThread

                Log.i(TAG, "${pending.size} 个 pending 崩溃日志，开始上报")

                val baseUrl = MeooConfig.baseUrl

                for (entry in pending) {
                    val success = uploadOne(entry, projectId, baseUrl)
                    if (success) {
                        // Deleting only after a confirmed upload means a log that failed to send
                        // is still on disk for the next run.
                        CrashLogger.deleteCrashLog(entry.fileName)
                        Log.i(TAG, "崩溃日志上报成功并删除: ${entry.fileName}")
                    } else {
                        Log.w(TAG, "崩溃日志上报失败，保留: ${entry.fileName}")
                        // The loop stops at the first failure: with three pending logs and the
                        // second failing, only the first is deleted and the second and third are
                        // not attempted.
                        return@runOnDaemonThread
                    }
                }
            } catch (e: Exception) {
                // Catches errors such as a failing CrashLogger read, so the daemon thread ends
                // quietly and undeleted logs stay pending.
                Log.e(TAG, "uploadPending 异常", e)
            }
        }
    }

    /**
     * 崩溃发生时即时异步尝试上报日志。
     *
     * @param entry 崩溃日志条目
     * @param onResult 上报结果回调，true=上报成功
     */
    fun tryUploadAsync(entry: CrashLogEntry, onResult: (Boolean) -> Unit) {
        val projectId = MeooConfig.projectId
        if (projectId.isNullOrBlank()) {
            // On this path the callback runs at once on the caller's thread, not on the daemon
            // thread.
            onResult(false)
            return
        }

        ThreadUtils.runOnDaemonThread {
            val success = try {
                uploadOne(entry, projectId, MeooConfig.baseUrl, IMMEDIATE_TIMEOUT_MS)
            } catch (e: Exception) {
                Log.w(TAG, "即时上报失败", e)
                false
            }
            // The callback is called on the daemon thread, so a caller that touches UI must switch
            // threads itself.
            onResult(success)
        }
    }

    /**
     * 上报单条崩溃日志
     */
    private fun uploadOne(entry: CrashLogEntry, projectId: String, baseUrl: String, timeoutMs: Int = 10000): Boolean {
        var conn: HttpURLConnection? = null
        return try {
            val url = URL("${baseUrl.trimEnd('/')}$CRASH_API_PATH")
            conn = url.openConnection() as HttpURLConnection
            conn.apply {
                requestMethod = "POST"
                connectTimeout = timeoutMs
                readTimeout = timeoutMs
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                setRequestProperty("X-Crash-Key", CRASH_API_KEY)
            }

            val body = JSONObject().apply {
                put("platform", "android")
                put("projectId", projectId)
                put("fileName", entry.fileName)
                put("timestamp", entry.timestamp)
                put("deviceBrand", entry.deviceBrand)
                put("deviceModel", entry.deviceModel)
                put("osVersion", entry.osVersion)
                put("appVersionName", entry.appVersionName)
                put("appVersionCode", entry.appVersionCode)
                put("threadName", entry.threadName)
                put("stackTrace", entry.stackTrace)
                put("rawContent", entry.rawContent)
            }.toString()

            // use closes the writer, which flushes the whole body before responseCode is read.
            OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use {
                it.write(body)
            }

            // Any status outside 200..299 returns false, so the caller keeps the log.
            conn.responseCode in 200..299
        } catch (e: Exception) {
            Log.w(TAG, entry.fileName, e)
            false
        } finally {
            // Runs on success and failure alike; conn is still null if building the URL or opening
            // the connection threw.
            conn?.disconnect()
        }
    }
}
