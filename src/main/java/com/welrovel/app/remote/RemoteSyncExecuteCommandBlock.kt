/*
 * Runs one remote command, chosen by its type string, and returns a status word ("ok", "failed" or
 * "rejected") paired with a JSON detail object. Duplicate checks run first. After them, each
 * branch validates its payload before it acts through TimeEngine, SettingsRepository, the
 * accessibility service or VoicePlayer. Storage and network steps that can block are moved onto
 * Dispatchers.IO with withContext. Any error other than cancellation becomes a "failed" result
 * instead of escaping.
 */
package com.welrovel.app.remote

import android.content.Context
import android.util.Log
import com.welrovel.app.audio.VoicePlayer
import com.welrovel.app.data.SettingsRepository
import com.welrovel.app.engine.TimeEngine
import com.welrovel.app.i18n.I18n
import com.welrovel.app.service.WelroVelAccessibilityService
import com.welrovel.app.util.PinGuard
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun executeCommandBlock(type: String, commandId: String, context: Context, payload: JSONObject): Pair<String, JSONObject> {
    // Commands that were already applied or handled are acknowledged without running them again.
    if (type in RemoteSync.MUTATING_COMMANDS && TimeEngine.wasCommandApplied(commandId)) return "ok" to JSONObject().put("duplicate", true)
    // The two checks consult different stores: TimeEngine for mutating types, RemoteSync for
    // handled ones. Neither check records anything itself.
    if (type in RemoteSync.HANDLED_COMMANDS && RemoteSync.isCommandHandled(context, commandId)) return "ok" to JSONObject().put("duplicate", true)
    // Early returns inside branches leave the function directly, so the catch only handles thrown
    // errors.
    return try {
            when (type) {
                "lock_now" -> { TimeEngine.forceLock(commandId); "ok" to JSONObject().put("locked", true) }
                "exempt_today" -> { TimeEngine.exemptToday(commandId); "ok" to JSONObject().put("exempt", true) }
                "unlock_session" -> { TimeEngine.grantSessionUnlock(commandId); "ok" to JSONObject().put("grace", true) }
                "reset_today" -> { TimeEngine.resetToday(commandId); "ok" to JSONObject().put("reset", true) }
                "change_pin" -> {
                    val nextPin = payload.optString("pin", "").trim()
                    // The PIN must be exactly six digits after trimming: " 123456 " passes, and
                    // "12345" fails before anything is stored.
                    if (!Regex("""^\d{6}$""").matches(nextPin)) {
                        return "failed" to JSONObject().put("error", I18n.t("PIN 必须为 6 位数字"))
                    }
                    // A missing parent_id arrives as an empty string, because optString defaults
                    // to one.
                    SettingsRepository(context).setParentPin(payload.optString("parent_id"), nextPin)
                    // The new PIN is stored before the guard is reset and before the done mark is set
                    // off the main thread.
                    PinGuard.reset(context)
                    withContext(Dispatchers.IO) { markPinChangeDone(context, commandId) }
                    "ok" to JSONObject().put("changed", true)
                }
                "start_adhoc" -> {
                    val minutes = payload.optInt("minutes", 0)
                    // A missing or non-numeric value reads as 0, so it is rejected here just like
                    // 0 or a negative count.
                    if (minutes <= 0) return "failed" to JSONObject().put("error", I18n.t("分钟数无效"))
                    TimeEngine.startAdhoc(minutes, commandId)
                    "ok" to JSONObject().put("minutes", minutes)
                }
                "add_time" -> {
                    val minutes = payload.optInt("minutes", 0)
                    if (minutes <= 0) return "failed" to JSONObject().put("error", I18n.t("分钟数无效"))
                    // When the engine returns false, the minutes are not added and the reply
                    // reports that today's allowance for added time is used up.
                    val accepted = TimeEngine.addTime(minutes, commandId)
                    if (accepted) "ok" to JSONObject().put("minutes", minutes) else "failed" to JSONObject().put("error", I18n.t("今天加时次数已用完"))
                }
                "message" -> {
                    val text = payload.optString("text", "").trim()
                    // Any kind other than "voice", including a missing one, takes the text path.
                    val kind = payload.optString("kind", "text")
                    if (kind == "voice") {
                        val messageId = payload.optString("message_id", "")
                        val durationMs = payload.optInt("duration_ms", 0)
                        val mediaUrl = payload.optString("media_url", "")
                        // If the download returns null, the command fails before any notice is
                        // shown.
                        val localFile = withContext(Dispatchers.IO) { RemoteSync.downloadVoice(context, messageId, mediaUrl) }
                            ?: return "failed" to JSONObject().put("error", I18n.t("语音下载失败"))
                        // The notice, with the formatted duration, appears before playback starts.
                        WelroVelAccessibilityService.showRemoteMessage(
                            context,
                            I18n.t("家长发来一条语音（{0}）", RemoteSync.formatVoiceDuration(durationMs)),
                            I18n.t("家长留言")
                        )
                        val playback = VoicePlayer.playMessage(context, localFile, "remote_voice_$messageId")
                        // The done mark is written only after playback succeeds, so a failed
                        // playback leaves the command unmarked.
                        if (playback) {
                            withContext(Dispatchers.IO) { RemoteSync.markVoiceDone(context, commandId) }
                            "ok" to JSONObject().put("played", true)
                        } else {
                            "failed" to JSONObject().put("error", I18n.t("语音播放失败"))
                        }
                    } else {
                        // Text was trimmed above, so a message of only whitespace counts as empty.
                        if (text.isEmpty()) return "failed" to JSONObject().put("error", I18n.t("消息为空"))
                        WelroVelAccessibilityService.showRemoteMessage(context, text, I18n.t("家长留言"))
                        withContext(Dispatchers.IO) { RemoteSync.markMessageDone(context, commandId) }
                        "ok" to JSONObject().put("shown", true)
                    }
                }
                "update_rules" -> {
                    withContext(Dispatchers.IO) { RemoteSync.applyRulesUpdate(context, commandId) }
                    "ok" to JSONObject().put("applied", true)
                }
                "request_state" -> "ok" to JSONObject()
                else -> "rejected" to JSONObject().put("error", I18n.t("未知指令"))
            }
        } catch (error: Throwable) {
            // Cancellation is rethrown so that coroutine cancellation still propagates instead of
            // being reported as a failed command.
            if (error is CancellationException) throw error
            Log.w("RemoteSync", "command $type failed", error)
            "failed" to JSONObject().put("error", error.message ?: I18n.t("执行失败"))
        }
}
