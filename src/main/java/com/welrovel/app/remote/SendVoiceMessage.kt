/*
 * Uploads a recorded voice file as the raw request body with bearer auth, rejecting a missing,
 * empty or oversized file before opening a connection. Validation, I/O and non-2xx errors all land
 * in onFailure, which logs a failure analytics event, writes the log and saves the error.
 */
package com.welrovel.app.remote

import android.content.Context
import android.util.Log
import com.welrovel.app.analytics.Analytics
import com.welrovel.app.i18n.I18n
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * POST /v1/device/messages/voice：原样字节流 + Content-Type(mime) + X-Duration-Ms。
 * 单条上限 2MB，超限在设备端直接拒绝。
 */
internal suspend fun sendVoiceMessage(
  file: File,
  context: Context,
  mime: String,
  durationMs: Long,
): Result<Unit> = withContext(Dispatchers.IO) {
  runCatching {
    if (!file.exists() || file.length() == 0L) throw IOException(I18n.t("录音文件为空"))
    // The limit is 2 * 1024 * 1024 = 2,097,152 bytes, so a file of exactly that size passes.
    if (file.length() > 2 * 1024 * 1024) throw IOException(I18n.t("录音太大"))
    val token = RemoteSync.deviceToken(context) ?: throw IOException(I18n.t("还没有绑定家长端"))
    val url = URL("${RemoteSync.baseUrl()}/v1/device/messages/voice")
    val conn = url.openConnection() as HttpURLConnection
    try {
      conn.apply {
        requestMethod = "POST"
        connectTimeout = 10_000
        readTimeout = 30_000
        doOutput = true
        setRequestProperty("Content-Type", mime.ifBlank { "audio/mp4" })
        setRequestProperty("X-Duration-Ms", durationMs.toString())
        setRequestProperty("Authorization", "Bearer $token")
      }
      file.inputStream().use { input -> conn.outputStream.use { input.copyTo(it) } }
      val code = conn.responseCode
      if (code !in 200..299) {
        // The server's error body is read when present and cut to 200 characters in the exception
        // message. A null error stream gives an empty detail.
        val detail = conn.errorStream?.bufferedReader()?.use { it.readText() }.orEmpty()
        throw RemoteSync.HttpStatusException(code, "HTTP $code: ${detail.take(200)}")
      }
    } finally {
      // The connection is disconnected whether or not the upload or status check threw.
      conn.disconnect()
    }
    // 成功才删本地文件，失败时保留。
    file.delete()
    Analytics.log("message_send_success", mapOf("kind" to "voice"))
    Unit
  } .onFailure {
    Analytics.log("message_send_fail", mapOf("kind" to "voice"))
    Log.w("RemoteSync", "send voice failed", it)
    RemoteSync.saveError(context, it)
  }
}
