package com.welrovel.app.service

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.util.Log

/**
 * Schedules the periodic watchdog [GuardJobService]. The periodic job is
 * persisted by the system, so once scheduled it survives reboots.
 */
object GuardScheduler {
    private const val JOB_ID = 1001

    // One-shot immediate run of the watchdog.
    private const val JOB_ID_NOW = 1002

    // The one-shot remote revocation cleanup, with an ID of its own so it
    // never collides with the watchdog jobs.
    const val REVOKE_JOB_ID = 1003

    /**
     * Registers the persisted revocation cleanup to run once a network is
     * available. Throws if the system refuses to take the job.
     */
    fun scheduleRevocation(context: Context) {
        val component = ComponentName(context, GuardJobService::class.java)
        val info = JobInfo.Builder(REVOKE_JOB_ID, component)
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setPersisted(true)
            .build()
        check(
            context.getSystemService(JobScheduler::class.java).schedule(info) == JobScheduler.RESULT_SUCCESS,
        )
    }

    fun schedule(context: Context) {
        if (GuardService.isStopped(context)) {
            return
        }
        val scheduler = context.getSystemService(JobScheduler::class.java) ?: return
        if (scheduler.getPendingJob(JOB_ID) != null) {
            return
        }

        val component = ComponentName(context, GuardJobService::class.java)
        val info = JobInfo.Builder(JOB_ID, component)
            .setPeriodic(INTERVAL_MS)
            .setPersisted(true)
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE)
            .build()

        runCatching { scheduler.schedule(info) }
            .onFailure { Log.w("GuardScheduler", "cannot schedule watchdog", it) }
    }

    /** Fires the watchdog once immediately. */
    fun runNow(context: Context) {
        val scheduler = context.getSystemService(JobScheduler::class.java) ?: return
        val component = ComponentName(context, GuardJobService::class.java)
        val info = JobInfo.Builder(JOB_ID_NOW, component)
            .setMinimumLatency(0)
            .setOverrideDeadline(1000)
            .build()
        runCatching { scheduler.schedule(info) }
            .onFailure { Log.w("GuardScheduler", "cannot run now", it) }
    }

    fun cancel(context: Context) {
        val scheduler = context.getSystemService(JobScheduler::class.java)
        scheduler?.cancel(JOB_ID)
        scheduler?.cancel(JOB_ID_NOW)
    }

    // Periodic jobs cannot run more often than every 15 minutes.
    private const val INTERVAL_MS = 15 * 60 * 1000L
}
