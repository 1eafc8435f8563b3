/*
 * Takes the app out of management by dropping device-owner and device-admin rights, restoring the
 * launcher icon, stopping the guard service and its schedules, and wiping settings, time state,
 * voice recordings and the PIN. Remote revocation is handled first, then privileges are dropped,
 * and only then is local data erased.
 */
package com.welrovel.app.util

import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.util.Log
import com.welrovel.app.data.SettingsRepository
import com.welrovel.app.data.VoiceRepository
import com.welrovel.app.engine.TimeEngine
import com.welrovel.app.hidden.HiddenModeManager
import com.welrovel.app.remote.RemoteSync
import com.welrovel.app.service.GuardAlarmScheduler
import com.welrovel.app.service.GuardScheduler
import com.welrovel.app.service.GuardService
import kotlinx.coroutines.delay

object UnmanageHelper {
    private const val TAG = "UnmanageHelper"

    suspend fun unmanage(context: Context) {
        // A paired device defers revocation; if one is still pending afterwards, a job is
        // scheduled to carry it out.
        if (RemoteSync.status(context).paired) {
            RemoteSync.deferRevocation(context)
        }
        if (RemoteSync.revocationPending(context)) {
            GuardScheduler.scheduleRevocation(context)
        }

        // If leaving device-owner mode fails, getOrThrow aborts the whole unmanage here, before
        // any data is cleared.
        HardeningManager.exitDeviceOwner(context).getOrThrow()
        val dpm = context.getSystemService(DevicePolicyManager::class.java)
        val admin = PermissionUtils.deviceAdminComponent(context)
        if (dpm.isAdminActive(admin)) {
            runCatching { dpm.removeActiveAdmin(admin) }
                .onFailure { Log.w(TAG, "remove device admin failed", it) }
        }

        if (!HiddenModeManager.setHidden(context, false)) {
            error("Could not restore launcher icon")
        }
        GuardService.setStopped(context, true)
        GuardScheduler.cancel(context)
        GuardAlarmScheduler.cancel(context)
        context.stopService(Intent(context, GuardService::class.java))

        SettingsRepository(context).clearAll()
        TimeEngine.clearManagementState()
        // commit writes synchronously and returns false on failure, which check turns into an
        // IllegalStateException.
        check(
            context.getSharedPreferences(TimeEngine.PREFS, Context.MODE_PRIVATE)
                .edit()
                .clear()
                .commit()
        )
        VoiceRepository(context).deleteAll()
        PinGuard.reset(context)

        // Admin removal is asynchronous; wait up to 3 s for the system to report it gone.
        var waited = 0
        // Polls every 100 ms for at most 30 checks; an admin still active after that only logs.
        while (dpm.isAdminActive(admin) && waited < 3_000) {
            delay(100)
            waited += 100
        }
        if (dpm.isAdminActive(admin)) {
            Log.w(TAG, "device admin still reported active after unmanage")
        }
    }
}
