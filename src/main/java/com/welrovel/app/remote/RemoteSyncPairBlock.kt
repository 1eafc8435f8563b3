/*
 * Starts pairing with the server. Any pending revocation is cleared first, then the device details
 * are posted to the pair start endpoint. The returned identifiers are saved in preferences, and a
 * "pair" event is queued. The result carries the pair code and its expiry. Any failure is saved
 * through saveError and returned inside the Result.
 */
package com.welrovel.app.remote

import android.content.Context
import android.os.Build
import com.welrovel.app.i18n.I18n
import org.json.JSONObject

internal suspend fun pairBlock(context: Context): Result<RemoteSync.PairInfo> = runCatching {
    // getOrThrow turns a failed unbind into an exception, so pairing stops before any request is
    // sent.
    if (RemoteSync.revocationPending(context)) RemoteSync.unbindRemote(context).getOrThrow()
    val body = JSONObject()
        .put("name", Build.MODEL.ifBlank { I18n.t("Android 设备") })
        .put("model", Build.MODEL)
        .put("android_version", Build.VERSION.RELEASE ?: "")
        .put("app_version", "0.2.35")
        .put("device_type", RemoteSync.deviceType(context))
        .put("battery", RemoteSync.battery(context))
    val resp = RemoteSync.postJson("${RemoteSync.baseUrl()}/v1/pair/start", null, body)
    val id = resp.getString("device_id")
    val bearer = resp.getString("device_token")
    val code = resp.getString("pair_code")
    // device_code falls back to the pair code, and a missing expires_at is stored as 0.
    val deviceCode = resp.optString("device_code", code)
    val expires = resp.optLong("expires_at", 0L)
    // The token is stored only in encrypted form. The claim flag, sync time and parent count are
    // reset, and cached app sync data is removed, so the new pairing starts without old state.
    RemoteSync.prefs(context).edit()
        .putString("device_id", id)
        .putString("device_token", RemoteSync.encryptDeviceToken(bearer))
        .putString("device_name", Build.MODEL.ifBlank { I18n.t("Android 设备") })
        .putBoolean("claimed", false)
        .putString("pair_code", code)
        .putString("device_code", deviceCode)
        .putLong("pair_expires", expires)
        .putLong("last_sync", 0L)
        .putInt("parent_count", 0)
        .remove("last_error")
        .remove("app_sync_at")
        .remove("app_signature")
        .remove("app_usage_snapshot")
        .apply()
    // The event is queued only after the new identifiers have been written.
    RemoteSync.enqueueEvent(context, "pair", JSONObject().put("model", Build.MODEL))
    RemoteSync.PairInfo(code, expires)
}.onFailure { RemoteSync.saveError(context, it) }
