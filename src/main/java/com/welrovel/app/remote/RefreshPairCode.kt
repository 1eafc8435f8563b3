/*
 * Gets a fresh pairing code on the IO dispatcher. Without a stored device token it falls back to
 * pair(). Otherwise it asks the server for a new code with the token and stores the code and its
 * expiry in prefs. Every failure is logged and saved through saveError.
 */
package com.welrovel.app.remote

import android.content.Context
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 请求新的配对码。
 * 未绑定时直接走 pair()；已绑定时带 device_token 请求新码，并把新码写回 prefs。
 */
internal suspend fun refreshPairCode(context: Context): Result<RemoteSync.PairInfo> = withContext(Dispatchers.IO) {
  runCatching {
    val token = RemoteSync.deviceToken(context)
    // The early return leaves the runCatching lambda with pair()'s result, and getOrThrow turns a
    // failed pair into an exception so onFailure still records it.
    if (token == null) return@runCatching RemoteSync.pair(context).getOrThrow()
    try {
      val resp = RemoteSync.postJson(
        "${RemoteSync.baseUrl()}/v1/device/pair-code",
        token,
        JSONObject(),
      )
      val code = resp.getString("pair_code")
      // A response without expires_at stores and returns 0.
      val expiresAt = resp.optLong("expires_at", 0L)
      RemoteSync.prefs(context).edit()
        .putString("pair_code", code)
        .putLong("pair_expires", expiresAt)
        .apply()
      RemoteSync.PairInfo(code, expiresAt)
    } catch (e: RemoteSync.HttpStatusException) {
      // 401/404 = 凭证被拒：清掉旧凭证，把本次操作转成一次新的 pair()。
      if (e.statusCode != 401 && e.statusCode != 404) throw e
      Log.w("RemoteSync", "pair code credential rejected; starting a new pairing")
      RemoteSync.unbind(context)
      RemoteSync.pair(context).getOrThrow()
    }
  }.onFailure {
    Log.w("RemoteSync", "refresh pair code failed", it)
    RemoteSync.saveError(context, it)
  }
}
