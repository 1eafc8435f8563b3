/*
 * Checks Analytics end to end against a StubProcess: the welrovel.analytics property points the
 * sender at the stub, and the stub's /admin/analytics route returns the batches it received as a
 * JSON array. The first half shows that logging while enabled writes a queue file in filesDir,
 * that disabling deletes it, and that events logged while disabled are neither queued nor sent.
 * The second half enables again, logs one event with properties, flushes, and checks the single
 * batch's api key, fixed fields and typed properties.
 */
package com.welrovel.app.analytics

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.welrovel.app.StubProcess
import java.io.File
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Events logged while enabled reach the statistics endpoint in one batch; disabled drops them. */
@RunWith(RobolectricTestRunner::class)
class AnalyticsTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun enabledEventsArePostedAsOneBatchAndDisabledOnesAreDropped() {
        StubProcess().use { stub ->
            System.setProperty("welrovel.analytics", "${stub.url}/2/httpapi")
            val queueFile = File(app.filesDir, "analytics-queue.json")

            Analytics.setEnabled(true)
            Analytics.log("dropped_on_disable")
            assertTrue(queueFile.exists())
            Analytics.setEnabled(false)
            assertFalse(queueFile.exists())
            Analytics.log("never_queued")
            Analytics.flush()
            assertFalse(queueFile.exists())
            // Zero batches after flush shows the event logged before disabling was discarded, not
            // just held back.
            assertEquals(0, JSONArray(stub.get("/admin/analytics")).length())

            Analytics.setEnabled(true)
            Analytics.log("update_check_manual", mapOf("result" to "latest", "count" to 2))
            Analytics.flush()
            val batches = JSONArray(stub.get("/admin/analytics"))
            assertEquals(1, batches.length())
            assertTrue(batches.getJSONObject(0).getString("api_key").isNotBlank())
            val events = batches.getJSONObject(0).getJSONArray("events")
            assertEquals(1, events.length())
            val event = events.getJSONObject(0)
            assertEquals("update_check_manual", event.getString("event_type"))
            assertEquals("android", event.getString("platform"))
            assertEquals("0.2.35", event.getString("app_version"))
            // device_id and session_id are only checked to be present and positive, since their
            // values differ per run.
            assertTrue(event.getString("device_id").isNotBlank() && event.getLong("session_id") > 0)
            assertEquals("latest", event.getJSONObject("event_properties").getString("result"))
            assertEquals(2, event.getJSONObject("event_properties").getInt("count"))
        }
    }
}
