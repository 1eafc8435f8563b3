/*
 * Sends a trimmed text message with the device token on the IO dispatcher. It logs a success or
 * failure analytics event, and on failure it also logs and saves the error.
 */
package com.welrovel.app.remote

import android.content.Context
import android.util.Log
import com.welrovel.app.analytics.Analytics
import com.welrovel.app.i18n.I18n
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 设备端带 device_token 调 POST /v1/device/messages 发送文字留言（最多 500 字符）。
 */
internal suspend fun sendMessage(text: String, context: Context): Result<Unit> = withContext(Dispatchers.IO) {
  runCatching {
    val body = text.trim()
    // The check runs after trimming, so whitespace-only text is rejected before any token lookup
    // or network call.
    if (body.isEmpty()) throw IOException(I18n.t("消息不能为空"))
    val token = RemoteSync.deviceToken(context) ?: throw IOException(I18n.t("还没有绑定家长端"))
    val url = "${RemoteSync.baseUrl()}/v1/device/messages"
    // Text over 500 characters is cut to its first 500 rather than rejected.
    RemoteSync.postJson(url, token, JSONObject().put("text", body.take(500)))
    Analytics.log("message_send_success", mapOf("kind" to "text"))
    Unit
  } .onFailure {
    Analytics.log("message_send_fail", mapOf("kind" to "text"))
    Log.w("RemoteSync", "send message failed", it)
    RemoteSync.saveError(context, it)
  }
}
