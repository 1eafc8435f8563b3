package com.welrovel.app.remote

import android.content.Context
import com.welrovel.app.StubProcess
import com.welrovel.app.data.SettingsRepository
import com.welrovel.app.engine.TimeEngine
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject

/** Onboarding done and the engine started on it, as after the first setup. */
internal fun startOnboardedEngine(context: Context) {
    runBlocking { SettingsRepository(context).setOnboardingDone(true) }
    TimeEngine.start(context)
    val deadline = System.currentTimeMillis() + 10_000
    while (!(TimeEngine.settingsLoaded && TimeEngine.currentSettings.onboardingDone)) {
        check(System.currentTimeMillis() < deadline) { "engine did not load the settings" }
        Thread.sleep(20)
    }
}

/** Pairs through RemoteSync and lets the parent claim the code; returns the device id. */
internal fun pairAndClaim(context: Context, stub: StubProcess): String {
    val code = runBlocking { RemoteSync.pair(context) }.getOrThrow().code
    return JSONObject(stub.post("/admin/claim", """{"pair_code":"$code"}""")).getString("device_id")
}

internal fun StubProcess.queue(command: String): String = JSONObject(post("/admin/command", command)).getString("id")

/** The stub's view of one command: status, result, acks. */
internal fun StubProcess.command(id: String): JSONObject =
    JSONArray(get("/admin/commands")).let { all -> (0 until all.length()).map(all::getJSONObject).first { it.getString("id") == id } }

internal fun StubProcess.list(path: String): List<JSONObject> = JSONArray(get(path)).let { all -> (0 until all.length()).map(all::getJSONObject) }
