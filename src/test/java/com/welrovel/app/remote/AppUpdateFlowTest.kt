/*
 * Runs the update flow through a launched MainActivity against StubProcess servers configured by
 * -D flags. A temporary file is served as version 47, and registerApk makes Robolectric's package
 * manager report the downloaded copy as the same package at 47 with the installed app's signer.
 * The first server offers an optional update whose download is compared byte for byte and whose
 * installer intent is checked; the second adds a minimum version of 47, so the dialog is forced
 * and only quitting ends it. The third offers version 46, so a manual check reports up to date,
 * then fails once the server property points at a closed port.
 */
package com.welrovel.app.remote

import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.welrovel.app.AppViewModel
import com.welrovel.app.MainActivity
import com.welrovel.app.StubProcess
import com.welrovel.app.i18n.I18n.t
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** App update through MainActivity: the startup check's dialog, download + install, forced mode, manual check. */
@RunWith(RobolectricTestRunner::class)
class AppUpdateFlowTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    private fun launch() = ActivityScenario.launch<MainActivity>(
        app.packageManager.getLaunchIntentForPackage(app.packageName)!!,
    )

    /**
     * Fetches nodes instead of asserting, so it can serve as a polling condition that returns
     * false rather than throwing.
     */
    private fun shows(text: String) =
        compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    /** Waits for work that ends on the main looper (the condition alone doesn't idle it). */
    private fun waitFor(condition: () -> Boolean) =
        compose.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    @Test
    fun updateDialogDownloadsInstallsAndForcedOneStays() {
        // Each byte is its index times 7 truncated to a byte, giving the download content that can
        // be compared after caching.
        val bytes = ByteArray(4096) { (it * 7).toByte() }
        val apk = File.createTempFile("update", ".apk").apply { writeBytes(bytes) }
        // Registered before launch, so checking the downloaded file finds version 47 from the same
        // package and signer.
        registerApk(app, 47)
        val props = arrayOf("welrovel.update.version_code=47", "welrovel.update.version_name=0.2.36", "welrovel.update.apk=${apk.path}")

        // A newer version: the optional dialog; "update now" downloads, verifies and opens the installer.
        StubProcess(*props).use {
            launch().use {
                waitFor { shows(t("立即更新")) }
                compose.onNodeWithText(t("立即更新")).performClick()
                var install: Intent? = null
                waitFor {
                    // Drains the started activities on each poll and keeps the first ACTION_VIEW
                    // intent, so the wait ends once the installer has been opened.
                    generateSequence { shadowOf(app).nextStartedActivity }
                        .firstOrNull { it.action == Intent.ACTION_VIEW }?.let { install = it }
                    install != null
                }
                // The cached copy must match the served bytes exactly, under cacheDir/updates with
                // the version in its name.
                assertArrayEquals(bytes, File(app.cacheDir, "updates/WelroVel-47.apk").readBytes())
                assertEquals("application/vnd.android.package-archive", install!!.type)
                // The installer gets a FileProvider content URI with read permission granted, not
                // a file path.
                assertEquals("content://com.welrovel.app.fileprovider/updates/WelroVel-47.apk", install!!.data.toString())
                assertTrue(install!!.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
                waitFor { shows(t("稍后提醒")) }
                // Choosing the later option closes the dialog, so the update button is gone.
                compose.onNodeWithText(t("稍后提醒")).performClick()
                compose.onNodeWithText(t("立即更新")).assertDoesNotExist()
            }
        }

        // Below the minimum version: forced, no "later", back does not close it, only quitting does.
        StubProcess(*props, "welrovel.update.min_version_code=47").use {
            launch().use { scenario ->
                waitFor { shows(t("退出应用")) }
                compose.onNodeWithText(t("稍后提醒")).assertDoesNotExist()
                // Back is sent to the dialog directly; the update button still existing afterwards
                // shows back did not dismiss it.
                ShadowDialog.getLatestDialog().onBackPressed()
                compose.waitForIdle()
                compose.onNodeWithText(t("立即更新")).assertExists()
                compose.onNodeWithText(t("退出应用")).performClick()
                // Quitting finishes the activity, not just the dialog.
                scenario.onActivity { assertTrue(it.isFinishing) }
            }
        }

        // The same version: no dialog; a manual check says "latest", and a failure without a server.
        StubProcess("welrovel.update.version_code=46").use {
            launch().use { scenario ->
                lateinit var viewModel: AppViewModel
                // Taken from the activity's ViewModelProvider, so the same instance the screen
                // uses runs the manual check.
                scenario.onActivity { viewModel = ViewModelProvider(it)[AppViewModel::class.java] }
                viewModel.checkForUpdates()
                waitFor { ShadowToast.showedToast(t("已是最新版本")) }
                compose.onNodeWithText(t("立即更新")).assertDoesNotExist()
                // deadServer returns a port with nothing listening, so the second check cannot
                // connect and shows the network failure toast.
                System.setProperty("welrovel.server", deadServer())
                viewModel.checkForUpdates()
                waitFor { ShadowToast.showedToast(t("检查更新失败，请检查网络")) }
            }
        }
    }
}
