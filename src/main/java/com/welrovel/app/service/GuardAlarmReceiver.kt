package com.welrovel.app.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Receives the [GuardAlarmScheduler] tick: restarts [GuardService] and arms the next alarm. Both
 * calls do nothing once the guard is stopped (unmanage), so the chain ends there.
 */
class GuardAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != GuardAlarmScheduler.ACTION) return
        GuardService.start(context)
        GuardAlarmScheduler.schedule(context)
    }
}
