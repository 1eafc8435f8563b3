/*
 * Collects analytics events as JSON objects in an in-memory queue that is mirrored to a file, and
 * posts them in batches to an HTTP endpoint. init must run first. It reads the stored on/off flag
 * and install id, then either restores or deletes the queue file, and starts a loop that flushes
 * every 30 seconds. log builds each event and enqueues it under the queue lock. flush sends one
 * batch at a time, tracked in activeUpload, and drops events only after a 2xx reply.
 * setEnabled(false) empties the queue, deletes the file and disconnects any in-flight upload.
 */
package com.welrovel.app.analytics

import android.content.Context
import android.os.Build
import android.util.Log
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

// 统一埋点管理器。通过 Amplitude HTTP API（api2.amplitude.com）批量上报。
//
// 关键策略：
//  - 产品分析事件默认关闭，由 [setEnabled] 开启；关闭时立即清空内存队列并中断在途上传。
//  - 事件先写入内存队列并落盘，定时或攒够一批时上报，成功后才剔除。
//  - 可观测性：HTTP 非 2xx 记录状态码，上报异常记录到 logcat。
object Analytics {

    private const val TAG = "Analytics"
    // The JVM system property "welrovel.analytics" (a URL) points the endpoint at another server.
    private val ENDPOINT
        get() = System.getProperty("welrovel.analytics")?.takeIf { it.isNotBlank() } ?: "https://api2.amplitude.com/2/httpapi"
    /**
     * Largest request size; log also starts an async flush as soon as the queue reaches this
     * count.
     */
    private const val BATCH = 50
    /**
     * Cap on queued events. The 501st add drops index 0, so the oldest events are lost first.
     */
    private const val MAX_QUEUE = 500
    private const val PREFS = "time_promise_analytics"
    private const val KEY_INSTALL = "install_id"
    private const val APP_VERSION = "0.2.35"

    /**
     * With a SupervisorJob, a failure in one launched flush does not cancel the scope or the
     * periodic loop.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Also serves as the lock guarding the enabled re-checks, activeUpload and every queue file
     * write.
     */
    private val queue = mutableListOf<JSONObject>()
    /**
     * Non-null while a request is in flight. flush refuses to start a second one, and
     * setEnabled(false) disconnects it.
     */
    private var activeUpload: HttpURLConnection? = null

    private lateinit var appContext: Context
    private lateinit var installId: String
    /**
     * init replaces this value, so every event from one process run shares one session id.
     */
    private var sessionId: Long = System.currentTimeMillis()
    /**
     * Volatile so that log's unlocked pre-check sees changes made by setEnabled on other threads.
     */
    @Volatile var enabled: Boolean = false
        private set

    // 当前界面/主题/语言，用于注入到每条事件。
    @Volatile private var currentScreen: String = ""
    @Volatile private var theme: String = ""
    @Volatile private var language: String = ""

    /** 为空时视作整体关闭。 */
    private val apiKey: String = "YOUR_AMPLITUDE_API_KEY"

    /**
     * Written only inside the synchronized init; log reads it to avoid touching installId before
     * it is set.
     */
    private var started = false // init 已跑过一次

    @Synchronized
    fun init(context: Context) {
        if (started) return
        started = true // 在 key 校验前就标记，key 为空时也不会重复初始化
        appContext = context.applicationContext
        if (apiKey.isBlank()) {
            enabled = false
            return
        }

        val prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Defaults to false, so nothing is collected until setEnabled(true) has been stored.
        enabled = prefs.getBoolean("enabled", false)

        // install_id 首次生成后持久化，之后一直复用。
        var id = prefs.getString(KEY_INSTALL, null)
        if (id == null) {
            id = UUID.randomUUID().toString()
            prefs.edit().putString(KEY_INSTALL, id).apply()
        }
        installId = id
        sessionId = System.currentTimeMillis()

        // When disabled, any queue file left on disk is deleted rather than loaded, so nothing
        // stored earlier is sent later. Loaded before the upgrade event, which would overwrite it.
        if (enabled) loadQueue() else queueFile().delete()

        // 升级检测：上次记录的版本号与本次不同则记一次。
        val lastVersion = prefs.getString("last_version", null)
        if (lastVersion != null && lastVersion != APP_VERSION) {
            // With a stored "0.2.34", this logs from 0.2.34 to 0.2.35. On a first install
            // lastVersion is null and nothing is logged. Like every event, it is dropped while
            // disabled.
            log("app_upgraded", mapOf("from_version" to lastVersion, "to_version" to APP_VERSION))
        }
        prefs.edit().putString("last_version", APP_VERSION).apply()

        log("app_launch", mapOf("cold_start" to true))

        // 定时冲刷。
        scope.launch {
            while (isActive) {
                delay(30_000)
                flush()
            }
        }
    }

    /**
     * A null argument keeps the current value. An empty string blanks it, so log falls back to the
     * device locale language and omits theme.
     */
    fun updateContext(theme: String? = null, language: String? = null) {
        theme?.let { this.theme = it }
        language?.let { this.language = it }
    }

    /** 记录界面可见；部分界面另记专属事件，引导页额外记录 onboarding_view。 */
    fun screen(name: String, properties: Map<String, Any?> = emptyMap()) {
        // Set first so that this screen's own events already carry it as the "screen" property.
        currentScreen = name
        log("screen_view", properties + mapOf("screen" to name))
        // "remotesetup" yields three events: screen_view, remote_bind_view, and onboarding_view
        // with step remote_bind.
        whitelistedScreenEvent(name)?.let { eventName -> log(eventName, properties) }
        onboardingStep(name)?.let { step -> log("onboarding_view", properties + mapOf("step" to step)) }
    }

    private fun whitelistedScreenEvent(screen: String): String? = when (screen) {
        "home" -> "home_view"
        "rewards" -> "reward_view"
        "voiceslots" -> "voice_view"
        "rules" -> "rules_view"
        "protection" -> "protection_view"
        "parentcenter" -> "parent_center_view"
        "settings" -> "settings_view"
        "remotesetup" -> "remote_bind_view"
        "applimits" -> "app_limits_view"
        "leavemessage" -> "leave_message_view"
        "report" -> "report_view"
        else -> null
    }

    private fun onboardingStep(screen: String): String? = when (screen) {
        "welcome" -> "welcome"
        "permissions" -> "permissions"
        "timesetup" -> "time_setup"
        "pinsetup" -> "pin"
        "remotesetup" -> "remote_bind"
        else -> null
    }

    /** 通用事件入口。调用方不要传任何可识别孩子/家庭身份、姓名、学校或联系方式的字段。 */
    fun log(event: String, properties: Map<String, Any?> = emptyMap()) {
        if (!enabled) return
        // Before init, installId is not yet assigned and reading it would throw.
        if (!started) return

        val evt = JSONObject().apply {
            put("event_type", event)
            put("time", System.currentTimeMillis())
            put("insert_id", UUID.randomUUID().toString())
            put("device_id", installId)
            put("session_id", sessionId)
            put("platform", "android")
            put("app_version", APP_VERSION)
            put("os_name", "Android")
            put("os_version", Build.VERSION.RELEASE ?: "")
            put("device_model", Build.MODEL ?: "")
            // Falls back to the JVM default locale's language code until updateContext supplies
            // one.
            put("language", if (language.isBlank()) Locale.getDefault().language else language)

            val props = JSONObject()
            if (currentScreen.isNotBlank()) props.put("screen", currentScreen)
            if (theme.isNotBlank()) props.put("theme", theme)
            for ((k, v) in properties) {
                // Values that are not null, Number, Boolean or String are stored as their
                // toString() text.
                when (v) {
                    null -> props.put(k, JSONObject.NULL)
                    is Number, is Boolean -> props.put(k, v)
                    is String -> props.put(k, v)
                    else -> props.put(k, v.toString())
                }
            }
            put("event_properties", props)
        }

        // 原子区：在锁内再判断一次 enabled。不然 enabled 判断完到
        // synchronized(queue) 之间窗口里 enabled 变 false，事件就漏进已清空的队列。
        synchronized(queue) {
            if (!enabled) return
            queue.add(evt)
            // Trims from the front until the queue is back to MAX_QUEUE.
            while (queue.size > MAX_QUEUE) queue.removeAt(0)
            persistQueue()  // 先落盘……
            // Only launches a coroutine. That flush waits for this lock in its own thread, so no
            // deadlock occurs here.
            if (queue.size >= BATCH) flushAsync()  // ……再触发冲刷（冲刷后回写时可剔除已送达的）
        }
    }

    /** 开关埋点。关闭时彻底丢弃，不在本地积压。 */
    fun setEnabled(value: Boolean) {
        // With a blank key, init stopped before reading prefs, so the flag can never be turned on.
        if (apiKey.isBlank()) return
        val connectionToAbort: HttpURLConnection?
        synchronized(queue) {
            appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putBoolean("enabled", value).apply()
            enabled = value
            if (!value) {
                queue.clear()
                // As at a disabled start (init), no queue file is kept while disabled.
                queueFile().delete()
                connectionToAbort = activeUpload
            } else {
                connectionToAbort = null
            }
        }
        // Disconnect happens outside the lock, so the uploading thread can fail into its catch and
        // finally without waiting on the lock.
        connectionToAbort?.disconnect()
    }

    fun flushAsync() {
        scope.launch { flush() }
    }

    /** 把队列前 BATCH 条事件上报。失败只记日志，保留队列供下次重试。 */
    internal fun flush() {
        // Guards against calls made before init has assigned appContext.
        if (!::appContext.isInitialized) return
        val batch: List<JSONObject>
        synchronized(queue) {
            if (!enabled || queue.isEmpty() || activeUpload != null) return
            batch = queue.take(BATCH) // take（非 subList 视图），状态稳定可安全比对
        }

        // 单独 try：body 序列化与建连失败时只记日志，队列保留等下次重试。
        val body: String
        val connection: HttpURLConnection
        try {
            body = JSONObject().apply {
                put("api_key", apiKey)
                put("events", JSONArray(batch))
            }.toString()
            connection = (URL(ENDPOINT).openConnection() as HttpURLConnection).also {
                // 再次确认仍启用、无在途上传且这批事件仍在队列中，再登记为在途连接。
                synchronized(queue) {
                    // If setEnabled cleared the queue meanwhile, the batch's first event is gone
                    // and the stale batch is not sent.
                    if (!enabled || activeUpload != null || !queue.contains(batch.first())) {
                        it.disconnect()
                        return
                    }
                    activeUpload = it
                }
            }
        } catch (t: Throwable) {
            Log.w(TAG, "analytics flush failed", t)
            return // 队列未被剔除，下次重试
        }

        try {
            connection.apply {
                requestMethod = "POST"
                connectTimeout = 10_000
                readTimeout = 15_000
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
            }
            // Kotlin's toByteArray encodes as UTF-8, which matches the JSON content type.
            connection.outputStream.use { it.write(body.toByteArray()) }
            val code = connection.responseCode
            if (code in 200..299) {
                // 成功才从队列剔除这一批并落盘。
                synchronized(queue) {
                    // Removes only the events that were sent. Events logged during the upload stay
                    // queued. Events already trimmed by MAX_QUEUE are simply skipped.
                    queue.removeAll(batch)
                    persistQueue()
                }
                Log.d(TAG, "flushed ${batch.size} events")
            } else {
                // 非 2xx 不静默：记状态码和错误体前 200 字便于排查。
                val errBody = connection.errorStream?.bufferedReader()?.use { it.readText() }
                // Nothing is removed, so the same batch is sent again on the next flush.
                Log.w(TAG, "analytics HTTP $code: ${errBody?.take(200)}")
            }
        } catch (t: Throwable) {
            // 关闭开关时会立刻 disconnect() 在途连接，也会走到这里；队列未被剔除，下次重试。
            Log.w(TAG, "analytics flush failed", t)
        } finally {
            connection.disconnect()
            // Clearing activeUpload lets the next timer or batch flush proceed.
            synchronized(queue) { activeUpload = null }
        }
    }

    private fun queueFile() = File(appContext.filesDir, "analytics-queue.json")

    private fun persistQueue() {
        // The whole queue is rewritten on each call, and write failures are ignored.
        runCatching { queueFile().writeText(JSONArray(queue).toString()) }
    }

    private fun loadQueue() {
        runCatching {
            val f = queueFile()
            // This return is non-local and exits loadQueue, because runCatching is inline.
            if (!f.exists()) return
            val arr = JSONArray(f.readText())
            // 与 log() 一致用同一把 queue 锁，防并发 load 与 log/flush 的交错。
            synchronized(queue) {
                for (i in 0 until arr.length()) {
                    // Entries that are not JSON objects are skipped.
                    arr.optJSONObject(i)?.let { queue.add(it) }
                }
                // Loaded events are appended after any already queued, and the oldest are then
                // trimmed as in log.
                while (queue.size > MAX_QUEUE) queue.removeAt(0)
            }
        }
    }
}
