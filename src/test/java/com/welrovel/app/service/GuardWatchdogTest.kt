/*
 * Tests the two watchdogs that restart GuardService, the GuardJobService job and the
 * GuardAlarmReceiver alarm. startedService and armedAlarm read back what each run started and
 * scheduled through Robolectric shadows. Each run starts the guard and arms the job with id 1001
 * or the alarm again. The tests then check that marking the guard stopped, or unmanaging the app,
 * keeps them from doing so.
 */
package com.welrovel.app.service

import android.app.AlarmManager
import android.app.Application
import android.app.job.JobScheduler
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.welrovel.app.engine.TimeEngine
import com.welrovel.app.util.UnmanageHelper
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The watchdog job and the GUARD_TICK alarm bring the guard back, and stop once it is stopped. */
@RunWith(RobolectricTestRunner::class)
class GuardWatchdogTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))

    /** The class of the service started since the last call, if any. */
    private fun startedService(): String? = shadowOf(app).nextStartedService?.component?.className

    /** The receiver the next armed alarm wakes, if any. */
    private fun armedAlarm(): String? =
        alarms.peekNextScheduledAlarm()?.operation?.let { shadowOf(it).savedIntent.component?.className }

    @Test
    fun watchdogJobRestartsTheGuardAndArmsBothWatchdogsUntilStopped() {
        val job = Robolectric.buildService(GuardJobService::class.java).create().get()
        // onStartJob returns false, so the job holds no work running after it returns.
        assertFalse(job.onStartJob(null))
        assertEquals(GuardService::class.java.name, startedService())
        // A pending job with id 1001 shows the job scheduled itself again.
        assertNotNull(app.getSystemService(JobScheduler::class.java).getPendingJob(1001))
        assertEquals(GuardAlarmReceiver::class.java.name, armedAlarm())

        // With the stopped flag set, the next job run starts no service.
        GuardService.setStopped(app, true)
        job.onStartJob(null)
        assertNull(startedService())
        // onStopJob returning false asks the scheduler not to retry the job.
        assertFalse(job.onStopJob(null))
    }

    @Test
    fun guardTickRestartsTheGuardUntilUnmanaged() {
        GuardAlarmReceiver().onReceive(app, Intent(GuardAlarmScheduler.ACTION))
        assertEquals(GuardService::class.java.name, startedService())
        assertEquals(GuardAlarmReceiver::class.java.name, armedAlarm())
        // ELAPSED_REALTIME_WAKEUP fires on time since boot and wakes the device.
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarms.peekNextScheduledAlarm()?.type) // wakes a sleeping device

        TimeEngine.start(app)
        runBlocking { UnmanageHelper.unmanage(app) }
        // Unmanaging cancels the alarm, and a later tick neither starts the guard nor arms the
        // alarm again.
        assertTrue(alarms.scheduledAlarms.isEmpty())
        GuardAlarmReceiver().onReceive(app, Intent(GuardAlarmScheduler.ACTION))
        assertNull(startedService())
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }
}
