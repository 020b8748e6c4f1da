/*
 * Checks once per process, at cold start, whether the server offers a newer APK, and shows a
 * dialog that opens its download link. checkOnColdStart claims the single attempt through
 * markCheckStarted and validates the config. On a daemon thread it then reads the installed
 * version code, fetches update-info and parses it. Any failure along that path yields null and
 * ends silently. The dialog is shown on the main thread only if the activity is still alive, and
 * only https links with a host are ever opened.
 */
package com.synolio.app.a03744e7aca4.update

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.util.Log
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import com.synolio.app.a03744e7aca4.R
import com.synolio.app.a03744e7aca4.config.MeooConfig
import com.synolio.app.a03744e7aca4.utils.ThreadUtils

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

import org.json.JSONObject

object AppUpdateChecker {
    private const val TAG = "AppUpdateChecker"
    private const val CONNECT_TIMEOUT_MS = 3_000
    private const val READ_TIMEOUT_MS = 3_000

    /**
     * Set once and never reset, so at most one check runs per process.
     */
    @Volatile
    private var checkStarted = false

    fun checkOnColdStart(activity: Activity) {
        // The attempt is claimed before the config checks, so a call with a blank projectId or a
        // non-https base still uses up the only check.
        if (!markCheckStarted()) return

        val projectId = MeooConfig.projectId?.trim().orEmpty()
        val baseUrl = MeooConfig.baseUrl.trim().trimEnd('/')
        if (projectId.isEmpty() || !isTrustedBaseUrl(baseUrl)) return

        ThreadUtils.runOnDaemonThread {
            // No dialog when the installed version code cannot be read.
            val versionCode = currentVersionCode(activity) ?: return@runOnDaemonThread
            val updateInfo = fetchUpdateInfo(baseUrl, projectId, versionCode) ?: return@runOnDaemonThread

            ThreadUtils.runOnMainThread {
                // The activity may have closed during the network call, and attaching a dialog to
                // a finishing or destroyed activity's window can fail.
                if (activity.isFinishing || activity.isDestroyed) return@runOnMainThread
                showUpdateDialog(activity, updateInfo)
            }
        }
    }

    private fun markCheckStarted(): Boolean = synchronized(this) {
        if (checkStarted) return@synchronized false
        checkStarted = true
        true
    }

    private fun isTrustedBaseUrl(baseUrl: String): Boolean {
        return try {
            val url = URL(baseUrl)
            url.protocol.equals("https", ignoreCase = true) && !url.host.isNullOrBlank()
        } catch (_: Exception) {
            false
        }
    }

    private fun fetchUpdateInfo(baseUrl: String, projectId: String, currentVersionCode: Long): UpdateInfo? {
        var connection: HttpURLConnection? = null
        return try {
            // URLEncoder uses form encoding, where a space becomes "+", so spaces are rewritten
            // for a path segment: "my app" becomes "my%20app" and "a/b" becomes "a%2Fb".
            val encodedProjectId = URLEncoder.encode(projectId, Charsets.UTF_8.name())
                .replace("+", "%20")
            val updateUrl = URL(
                "$baseUrl/api/agent/build/apk/$encodedProjectId/update-info?platform=android&currentVersionCode=$currentVersionCode"
            )
            connection = updateUrl.openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.connectTimeout = CONNECT_TIMEOUT_MS
            connection.readTimeout = READ_TIMEOUT_MS
            connection.setRequestProperty("Accept", "application/json")

            val code = connection.responseCode
            // A non-2xx status returns null without reading the body.
            if (code !in 200..299) return null

            val responseText = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            parseUpdateInfo(baseUrl, currentVersionCode, responseText)
        } catch (ex: Exception) {
            // parseUpdateInfo runs inside this try, so malformed JSON also ends here and returns
            // null.
            Log.w(TAG, "", ex)
            null
        } finally {
            connection?.disconnect()
        }
    }

    /**
     * Yields an UpdateInfo only when every check passes; a missing field falls back to false, 0 or
     * "" and usually returns null.
     */
    private fun parseUpdateInfo(baseUrl: String, currentVersionCode: Long, responseText: String): UpdateInfo? {
        val root = JSONObject(responseText)
        if (!root.optBoolean("success", false)) return null

        val data = root.optJSONObject("data") ?: return null
        if (!data.optBoolean("updateAvailable", false)) return null

        val latest = data.optJSONObject("latestVersion") ?: return null
        val latestVersionCode = latest.optLong("versionCode", 0L)
        // The server's updateAvailable flag is checked again against the local code: with current
        // 12, a latest of 12 returns null and 13 continues.
        if (latestVersionCode <= currentVersionCode) return null

        val versionName = latest.optString("versionName", "").trim()
        if (versionName.isEmpty()) return null

        val downloadUrl = resolveDownloadUrl(
            baseUrl,
            data.optString("downloadUrl", "")
        )
        if (downloadUrl == null) return null

        return UpdateInfo(versionName, downloadUrl)
    }

    /**
     * 将下载地址按 baseUrl 解析为绝对地址，仅接受 https。
     */
    private fun resolveDownloadUrl(baseUrl: String, value: String): String? {
        // The download URL may be absolute or relative to baseUrl.
        val rawValue = value.trim()
        if (rawValue.isEmpty()) return null

        return try {
            val resolved = URL(URL("$baseUrl/"), rawValue)
            if (!resolved.protocol.equals("https", ignoreCase = true)) return null
            if (resolved.host.isNullOrBlank()) return null
            resolved.toString()
        } catch (_: Exception) {
            null
        }
    }

    private fun showUpdateDialog(activity: Activity, updateInfo: UpdateInfo) {
        // Inflated without a parent, so its sizing comes from the window layout set in the show
        // listener.
        val contentView = activity.layoutInflater.inflate(R.layout.dialog_app_update, null)
        val dialog = AlertDialog.Builder(activity)
            .setView(contentView)
            .setCancelable(true)
            .create()

        contentView.findViewById<TextView>(R.id.app_update_version).text =
            activity.getString(R.string.app_update_version, updateInfo.versionName)
        contentView.findViewById<TextView>(R.id.app_update_later).setOnClickListener {
            dialog.dismiss()
        }
        contentView.findViewById<TextView>(R.id.app_update_now).setOnClickListener {
            dialog.dismiss()
            openDownloadUrl(activity, updateInfo.downloadUrl)
        }

        dialog.setCanceledOnTouchOutside(true)
        // Window size is set once the dialog is shown. It is the screen width less 40dp, capped at
        // 380dp. At density 2.0, a 720px screen gives 640px, and a 1440px screen gives min(1360,
        // 760) = 760px.
        dialog.setOnShowListener {
            val horizontalMargin = dp(activity, 40)
            dialog.window?.apply {
                setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                setDimAmount(0.52f)
                setLayout(
                    (activity.resources.displayMetrics.widthPixels - horizontalMargin)
                        .coerceAtMost(dp(activity, 380)),
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            }
        }
        dialog.show()
    }

    private fun dp(activity: Activity, value: Int): Int {
        // The result is truncated toward zero, e.g. 40dp at density 2.625 gives 105px.
        return (value * activity.resources.displayMetrics.density).toInt()
    }

    private fun openDownloadUrl(activity: Activity, downloadUrl: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl)).apply {
            // BROWSABLE limits the handlers to activities that accept links opened from a browser
            // context.
            addCategory(Intent.CATEGORY_BROWSABLE)
        }
        try {
            activity.startActivity(intent)
        } catch (_: ActivityNotFoundException) {
            // Shown when no installed app can open the link.
            Toast.makeText(activity, R.string.app_update_open_failed, Toast.LENGTH_SHORT).show()
        } catch (ex: SecurityException) {
            Log.w(TAG, "系统拒绝打开 APK 下载地址", ex)
            Toast.makeText(activity, R.string.app_update_open_failed, Toast.LENGTH_SHORT).show()
        }
    }

    private fun currentVersionCode(activity: Activity): Long? {
        return try {
            // Android 13 (TIRAMISU) adds a getPackageInfo overload taking PackageInfoFlags; older
            // releases take an int flag.
            val info = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                activity.packageManager.getPackageInfo(
                    activity.packageName,
                    PackageManager.PackageInfoFlags.of(0)
                )
            } else {
                @Suppress("DEPRECATION")
                activity.packageManager.getPackageInfo(activity.packageName, 0)
            }
            // longVersionCode exists from Android 9 (P); earlier releases only have the int
            // versionCode, which is widened to Long.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                info.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                info.versionCode.toLong()
            }
        } catch (ex: Exception) {
            Log.w(TAG, "读取当前 APK versionCode 失败", ex)
            null
        }
    }

    /**
     * Holds only what the dialog needs: the label to show and a download URL already checked as
     * https.
     */
    private data class UpdateInfo(
        val versionName: String,
        val downloadUrl: String
    )
}
