package com.welrovel.app.util

import android.os.SystemClock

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
}
