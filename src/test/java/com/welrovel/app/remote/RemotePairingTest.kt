/*
 * Drives the real MainActivity through Compose to pair from the remote setup page against a
 * StubProcess server. Onboarding is marked done before launch, and the test checks that the home
 * text is present. It then navigates through the AppViewModel, taps the generate-code button,
 * claims the code shown as a parent would and waits for the connected text.
 */
package com.welrovel.app.remote

import android.app.Application
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.welrovel.app.AppViewModel
import com.welrovel.app.MainActivity
import com.welrovel.app.Screen
import com.welrovel.app.StubProcess
import com.welrovel.app.data.SettingsRepository
import com.welrovel.app.i18n.I18n
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The remote setup page pairs, shows a code, and turns claimed once a parent claims that code. */
@RunWith(RobolectricTestRunner::class)
class RemotePairingTest {
    /**
     * An empty compose rule launches no activity of its own and attaches to the one started by
     * ActivityScenario.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun setupPageShowsACodeThenConnectedAfterTheParentClaimsIt() = StubProcess().use { stub ->
        runBlocking { SettingsRepository(app).setOnboardingDone(true) }
        ActivityScenario.launch<MainActivity>(app.packageManager.getLaunchIntentForPackage(app.packageName)!!).use { scenario ->
            compose.onNodeWithText(I18n.t("今天还可以玩")).assertExists()
            // Navigation goes through the activity's AppViewModel instead of tapping through
            // menus.
            scenario.onActivity { ViewModelProvider(it)[AppViewModel::class.java].navigate(Screen.RemoteSetup) }
            compose.onNodeWithText(I18n.t("生成邀请码和二维码")).performClick()
            // The page refreshes its code once right after pairing, so the parent claims whichever code shows.
            compose.waitUntil(20_000) {
                val code = RemoteSync.status(app).pairCode.orEmpty()
                code.isNotEmpty() && compose.onAllNodesWithText(code).fetchSemanticsNodes().isNotEmpty() &&
                    JSONObject(stub.post("/admin/claim", """{"pair_code":"$code"}""")).optBoolean("claimed")
            }
            // Moves the composition's clock 5 s forward so that delayed work on the page can run
            // before waiting for the connected text.
            compose.mainClock.advanceTimeBy(5_000)
            compose.waitUntil(20_000) {
                compose.onAllNodesWithText(I18n.t("已经连上家长端")).fetchSemanticsNodes().isNotEmpty()
            }
        }
    }
}
