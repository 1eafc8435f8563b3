/*
 * Asks the remote API whether a newer app version is required, limits network checks to one per
 * hour, and keeps any forced-update policy across runs. check runs on the IO dispatcher and reads
 * the last-check time from shared preferences. It then calls fetch, which performs the HTTP GET
 * and parses the JSON reply into Info. A forced result is serialized into preferences, and on a
 * network failure that cached policy is returned marked offline. cachedForce reloads the policy
 * and drops it once the built-in version code 46 already satisfies it, while download links must
 * pass resolveDownloadUrl and isSecureDownloadUrl.
 */
package com.welrovel.app.remote

import android.content.Context
import android.util.Log
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** 应用版本检测（/v1/app/version）。 */
object AppUpdate {

    private const val TAG = "AppUpdate"
    private const val PREFS = "time_promise_update"
    private const val KEY_LAST_CHECK = "last_check"
    private const val KEY_CACHED_FORCE = "cached_force"
    /**
     * One hour in milliseconds: 60 * 60 * 1000 = 3,600,000.
     */
    private const val CHECK_INTERVAL_MS = 60 * 60 * 1000L // 1 小时

    /**
     * Result of a version check; fetch fills it from the server's fields, and cachedForce rebuilds
     * it from the serialized form with force always true.
     */
    data class Info(
        val latestVersionCode: Int,
        val latestVersionName: String,
        val minVersionCode: Int,
        val force: Boolean,
        val downloadUrl: String,
        val notes: String,
        /** 是否来自离线缓存的强制更新策略 */
        val offline: Boolean = false,
    )

    /**
     * [force] skips the 1-hour throttle; [noOfflineFallback] skips the offline stand-in (the cached
     * forced policy) and reports a network failure as Result.failure.
     */
    suspend fun check(
        context: Context,
        force: Boolean = false,
        noOfflineFallback: Boolean = false,
    ): Result<Info?> = withContext(Dispatchers.IO) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        if (!force) {
            val last = prefs.getLong(KEY_LAST_CHECK, 0L)
            // The range starts at 0, so a last-check time in the future gives a negative
            // difference and triggers a fresh check; a check 10 minutes ago gives 600,000, which
            // is inside the window, so no request is made.
            if (now - last in 0L until CHECK_INTERVAL_MS) {
                // 间隔内且没有缓存的强制更新策略时，跳过网络请求
                if (cachedForce(prefs) == null) {
                    // Success with null means there is nothing to show, the same as when the
                    // server reports no required update.
                    return@withContext Result.success(null)
                }
            }
        }
        /**
         * Besides network errors, this also catches the IOException fetch throws for non-2xx codes
         * and any JSON parse error.
         */
        runCatching {
            val info = fetch(context, prefs, now)
            if (info != null && info.force) {
                // Only forced updates are stored, so an offline run can still enforce them; any
                // other result clears a stale policy.
                prefs.edit().putString(KEY_CACHED_FORCE, serialize(info)).apply()
            } else {
                prefs.edit().remove(KEY_CACHED_FORCE).apply()
            }
            info
        }.fold(
            onSuccess = { Result.success(it) },
            onFailure = { e ->
                if (e is CancellationException) throw e
                Log.w(TAG, "version check failed", e)
                prefs.edit().remove(KEY_LAST_CHECK).apply()
                if (noOfflineFallback) {
                    // The last-check time has already been removed, so the next call retries
                    // instead of waiting an hour.
                    Result.failure(e)
                } else {
                    val cached = cachedForce(prefs)
                    // This can still be success(null) when no valid policy is cached, even though
                    // the request failed.
                    Result.success(cached?.copy(offline = true))
                }
            },
        )
    }

    private fun fetch(
        context: Context,
        prefs: android.content.SharedPreferences,
        now: Long,
    ): Info? {
        // Trimming stops a double slash when the base URL ends with '/'.
        val base = RemoteSync.baseUrl().trimEnd('/')
        val url = URL(
            "$base/v1/app/version?platform=android&version_code=46&version_name=0.2.35",
        )
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 8_000
            readTimeout = 8_000
            setRequestProperty("Accept", "application/json")
        }
        try {
            val code = conn.responseCode
            if (code !in 200..299) throw IOException("HTTP $code")
            val text = conn.inputStream.bufferedReader().use { it.readText() }
            val json = JSONObject(text)
            // The timestamp is saved only after a parsable 2xx body, so the throttle counts
            // successful checks only.
            prefs.edit().putLong(KEY_LAST_CHECK, now).apply()
            // A missing update_required counts as false.
            if (!json.optBoolean("update_required", false)) return null
            return Info(
                latestVersionCode = json.optInt("latest_version_code", 0),
                latestVersionName = json.optString("latest_version_name", ""),
                minVersionCode = json.optInt("min_version_code", 1),
                force = json.optBoolean("force_update", false),
                downloadUrl = resolveDownloadUrl(json.optString("download_url", "")),
                notes = json.optString("notes", ""),
            )
        } finally {
            // Runs on both return paths and when an exception is thrown.
            conn.disconnect()
        }
    }

    private fun cachedForce(prefs: android.content.SharedPreferences): Info? {
        val raw = prefs.getString(KEY_CACHED_FORCE, null) ?: return null
        return runCatching {
            val j = JSONObject(raw)
            Info(
                latestVersionCode = j.optInt("latestVersionCode", 0),
                latestVersionName = j.optString("latestVersionName", ""),
                minVersionCode = j.optInt("minVersionCode", 1),
                force = true,
                downloadUrl = j.optString("downloadUrl", ""),
                notes = j.optString("notes", ""),
            )
        }.onFailure { e ->
            Log.w(TAG, "cached policy is invalid", e)
            // A corrupt entry is removed so it is not parsed again on every call.
            prefs.edit().remove(KEY_CACHED_FORCE).apply()
        }.getOrNull()?.also {
            // 当前版本号 46 已不低于缓存策略中的版本时，策略失效
            if (46 >= it.latestVersionCode && 46 >= it.minVersionCode) {
                prefs.edit().remove(KEY_CACHED_FORCE).apply()
                // For example, a cached latestVersionCode of 47 keeps the policy because 46 < 47,
                // while latest 46 with min 40 drops it.
                return null
            }
        }
    }

    private fun serialize(info: Info): String =
        JSONObject().apply {
            // These keys must match the names cachedForce reads back; force is not stored because
            // only forced policies are written.
            put("latestVersionCode", info.latestVersionCode)
            put("latestVersionName", info.latestVersionName)
            put("minVersionCode", info.minVersionCode)
            put("downloadUrl", info.downloadUrl)
            put("notes", info.notes)
        }.toString()

    /**
     * 下载地址只允许官方域名的 HTTPS 地址（回环地址可为 HTTP），否则返回空串。
     */
    private fun resolveDownloadUrl(raw: String): String {
        val base = RemoteSync.baseUrl().trimEnd('/')
        var url = raw.trim()
        if (url.isEmpty()) {
            url = "$base/app.apk"
        } else if (!url.startsWith("http://") && !url.startsWith("https://")) {
            // Relative paths are joined with one slash, so "dl/x.apk" and "/dl/x.apk" both become
            // base + "/dl/x.apk".
            url = if (url.startsWith("/")) "$base$url" else "$base/$url"
        }
        // A rejected link is replaced rather than returned, so callers never receive the
        // disallowed URL.
        if (!isSecureDownloadUrl(url)) return ""
        return url
    }

    /** HTTPS（回环地址也可 HTTP）且 host 属于官方域名（或与 API 地址同源） */
    fun isSecureDownloadUrl(url: String): Boolean {
        // URI throws on malformed input, and runCatching turns that into false.
        val uri = runCatching { URI(url) }.getOrNull() ?: return false
        val scheme = uri.scheme?.lowercase() ?: return false
        val host = uri.host?.lowercase() ?: return false
        // Plain HTTP passes only for hosts that isLoopback accepts; every other scheme except
        // https is rejected.
        if (scheme != "https" && !(scheme == "http" && isLoopback(host))) return false
        return hostAllowed(host)
    }

    private fun hostAllowed(host: String): Boolean {
        if (host == "updates.example") return true
        if (host.endsWith(".updates.example")) return true
        if (host == "updates-cn.example" || host.endsWith(".updates-cn.example")) return true
        if (host == "") return true
        // Otherwise only the API base's own host is accepted; an unparsable base or one without a
        // host rejects everything.
        val baseHost = runCatching { URI(RemoteSync.baseUrl()).host?.lowercase() }.getOrNull()
        return baseHost != null && host == baseHost
    }

    /**
     * These are exact string matches, so other loopback spellings are not treated as loopback.
     */
    private fun isLoopback(host: String): Boolean =
        host == "" || host == "localhost" || host == "127.0.0.1" || host == "10.0.2.2"
}
