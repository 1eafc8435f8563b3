/*
 * Schedules a one-shot wakeup alarm 60 s ahead that broadcasts to GuardAlarmReceiver, unless
 * GuardService reports monitoring stopped. schedule and cancel build the same PendingIntent
 * through pendingIntent, so cancel removes what schedule set and a new schedule replaces the
 * pending alarm. The alarm fires once and comes back only when schedule is called again.
 */
package com.welrovel.app.service

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.SystemClock
import android.util.Log

/**
 * Fast watchdog: schedules a one-shot alarm about 60s ahead that wakes
 * [GuardAlarmReceiver].
 */
object GuardAlarmScheduler {
    const val ACTION = "com.welrovel.app.GUARD_TICK"
    /**
     * Together with ACTION this identifies the PendingIntent; changing either would leave earlier
     * alarms out of reach of cancel.
     */
    private const val REQUEST_CODE = 2001
    private const val INTERVAL_MS = 60_000L

    fun schedule(context: Context) {
        if (GuardService.isStopped(context)) return
        val am = context.getSystemService(AlarmManager::class.java) ?: return
        val pi = pendingIntent(context)
        // The elapsed-realtime clock keeps counting during sleep and is unaffected by wall clock
        // changes.
        val triggerAt = SystemClock.elapsedRealtime() + INTERVAL_MS
        runCatching {
            // canScheduleExactAlarms exists only from API 31; older versions always take the exact
            // branch.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
                // Fall back to an inexact alarm without the exact-alarm permission.
                am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, pi)
            } else {
                am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, pi)
            }
        }.onFailure { Log.w("GuardAlarm", "cannot schedule", it) }
    }

    /**
     * Any failure here is dropped without logging.
     */
    fun cancel(context: Context) {
        runCatching {
            val am = context.getSystemService(AlarmManager::class.java)
            am?.cancel(pendingIntent(context))
        }
    }

    private fun pendingIntent(context: Context): PendingIntent {
        val intent = Intent(context, GuardAlarmReceiver::class.java).setAction(ACTION)
        // FLAG_UPDATE_CURRENT reuses the matching PendingIntent, and an explicit mutability flag
        // is required from API 31.
        return PendingIntent.getBroadcast(
            context,
            REQUEST_CODE,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }
}
