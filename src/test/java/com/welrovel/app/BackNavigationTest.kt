package com.welrovel.app

import android.app.Application
import androidx.lifecycle.ViewModelProvider
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.welrovel.app.data.SettingsRepository
import com.welrovel.app.data.VoiceSlot
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The system back key on a sub-page goes where WelroVelApp's back handler says. */
@RunWith(RobolectricTestRunner::class)
class BackNavigationTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    private fun ActivityScenario<MainActivity>.backFrom(screen: Screen): Screen? {
        var viewModel: AppViewModel? = null
        onActivity { viewModel = ViewModelProvider(it)[AppViewModel::class.java] }
        viewModel!!.navigate(screen)
        compose.waitForIdle()
        onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
        return viewModel!!.screen.value
    }

    @Test
    fun backFollowsTheAppsTargets() {
        ActivityScenario.launch(MainActivity::class.java).use {
            // Before onboarding there is no parent center: Settings falls back to Welcome.
            assertEquals(Screen.Welcome, it.backFrom(Screen.Settings))
            assertEquals(Screen.VoiceSlots, it.backFrom(Screen.VoiceRecord(VoiceSlot.TIME_UP)))
            // The hardening lock page has no back target: back is consumed and the page stays.
            assertEquals(Screen.HardeningLock, it.backFrom(Screen.HardeningLock))
        }
        runBlocking { SettingsRepository(app).setOnboardingDone(true) }
        ActivityScenario.launch(MainActivity::class.java).use {
            assertEquals(Screen.ParentCenter, it.backFrom(Screen.Settings))
            assertEquals(Screen.Advanced, it.backFrom(Screen.Hardening))
        }
    }
}
