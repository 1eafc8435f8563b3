package com.welrovel.app.service

import android.app.job.JobParameters
import android.app.job.JobService
import android.util.Log
import com.welrovel.app.remote.RemoteSync
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Watchdog job: restarts [GuardService] and reschedules the watchdogs. The
 * revocation job instead runs the remote unbind.
 */
class GuardJobService : JobService() {

    private var revokeJob: Job? = null

    override fun onStartJob(params: JobParameters?): Boolean {
        if (params?.jobId == GuardScheduler.REVOKE_JOB_ID) {
            // Unbind remote control; the job is retried if the attempt failed.
            revokeJob = CoroutineScope(Dispatchers.Main).launch {
                val result = RemoteSync.unbindRemote(this@GuardJobService)
                jobFinished(params, result.isFailure)
            }
            return true
        }
        Log.d("GuardJobService", "job fired, restarting guard")
        GuardService.start(this)
        GuardScheduler.schedule(this)
        GuardAlarmScheduler.schedule(this)
        jobFinished(params, false)
        return false
    }

    override fun onStopJob(params: JobParameters?): Boolean {
        if (params?.jobId == GuardScheduler.REVOKE_JOB_ID) {
            revokeJob?.cancel()
            // Reschedule while the revocation is still pending.
            return RemoteSync.revocationPending(this)
        }
        // Ask to be rescheduled unless monitoring was stopped.
        return !GuardService.isStopped(this)
    }
}
