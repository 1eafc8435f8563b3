package com.welrovel.app.util

import android.app.Activity
import android.os.SystemClock
import com.welrovel.app.MainActivity
import com.welrovel.app.engine.LockReason

object AppTaskGuard {
    @Volatile
    private var suppressUntilElapsedRealtime: Long = 0L

    fun beforeExternalLaunch(seconds: Long = 10L) {
        // elapsedRealtime ignores wall-clock changes, so the window can't be stretched or cut by
        // changing the time; 10 seconds gives 10,000 ms.
        suppressUntilElapsedRealtime = SystemClock.elapsedRealtime() + seconds * 1000L
    }

    fun shouldKeepTask(): Boolean =
        SystemClock.elapsedRealtime() < suppressUntilElapsedRealtime

    /**
     * A launch during a device-wide lock (any reason but one app's limit, which only holds while
     * that app is in front) brings the lock page to the front. Not before the data is ready, and
     * not when the launch comes from the lock page itself (parent gate, leave message, hardening
     * lock), which must reach its own screen.
     */
    fun shouldForegroundLockOnLaunch(
        activity: Activity,
        locked: Boolean,
        reason: LockReason?,
        hardeningEnabled: Boolean,
        dataReady: Boolean,
    ): Boolean {
        if (!dataReady || !locked || reason == LockReason.APP_LIMIT) return false
        val intent = activity.intent ?: return true
        return listOf(
            MainActivity.EXTRA_OPEN_PARENT_GATE,
            MainActivity.EXTRA_LEAVE_MESSAGE,
            MainActivity.EXTRA_HARDENING_LOCK,
        ).none { intent.getBooleanExtra(it, false) }
    }
}
