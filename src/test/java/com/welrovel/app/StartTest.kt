/*
 * Launches MainActivity twice through the package's launcher intent. On a fresh install the
 * welcome text must show, TimeEngine must report its settings loaded and the next started service
 * must be GuardService. After onboarding is marked done in SettingsRepository, the second launch
 * must show the home screen's remaining-time text instead.
 */
package com.welrovel.app

import android.app.Application
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.welrovel.app.data.SettingsRepository
import com.welrovel.app.engine.TimeEngine
import com.welrovel.app.i18n.I18n
import com.welrovel.app.service.GuardService
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The launcher intent starts the app on Welcome, and on Home once onboarding is done. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Uses the real launcher intent so the test enters through the manifest's launcher activity;
     * the !! fails the test if none is declared.
     */
    private fun launch() = ActivityScenario.launch<MainActivity>(
        app.packageManager.getLaunchIntentForPackage(app.packageName)!!,
    )

    @Test
    fun launcherOpensWelcomeThenHomeAfterOnboarding() {
        launch().use {
            compose.onNodeWithText(I18n.t("开始设置")).assertExists()
            assertTrue(TimeEngine.settingsLoaded)
            assertEquals(GuardService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        }
        // Written after the first scenario has closed, so only the second launch sees onboarding
        // done.
        runBlocking { SettingsRepository(app).setOnboardingDone(true) }
        launch().use {
            compose.onNodeWithText(I18n.t("今天还可以玩")).assertExists()
        }
    }
}
