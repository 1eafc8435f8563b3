/*
 * Drives MainActivity from a stored PIN through the parent gate: three wrong PINs each lower the
 * remaining-tries message, the third starts a 30-second cooldown during which the keypad is
 * disabled, and once Robolectric's clock moves past it the right PIN reaches the parent center.
 * The settings are written before launch, so the activity starts with onboarding done and the PIN
 * already set.
 */
package com.welrovel.app.ui.screens

import android.app.Application
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.welrovel.app.MainActivity
import com.welrovel.app.data.SettingsRepository
import com.welrovel.app.i18n.I18n
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock

/**
 * The gate in front of ParentCenter. PinGuard is instrumented so that its wall clock is
 * Robolectric's virtual one and the 30 s cooldown can pass without waiting.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.welrovel.app.util.PinGuard"])
class ParentGateTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Clicks the keypad button whose text is each digit in turn; scrolling first keeps buttons
     * below the fold clickable.
     */
    private fun typePin(pin: String) = pin.forEach { compose.onNodeWithText(it.toString()).performScrollTo().performClick() }

    /**
     * Polls for up to 10 seconds until some node shows exactly this text, failing the test
     * otherwise.
     */
    private fun waitFor(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun wrongPinsCoolDownThenRightPinOpensParentCenter() {
        runBlocking {
            SettingsRepository(app).setPin("123456")
            SettingsRepository(app).setOnboardingDone(true)
        }
        ActivityScenario.launch<MainActivity>(app.packageManager.getLaunchIntentForPackage(app.packageName)!!).use {
            compose.onNodeWithContentDescription(I18n.t("家长中心")).performClick()
            typePin("111111")
            // One wrong PIN leaves 2 tries, so three wrong PINs are allowed before the cooldown.
            waitFor(I18n.t("PIN 不正确，还可尝试 {0} 次", 2))
            typePin("222222")
            waitFor(I18n.t("PIN 不正确，还可尝试 {0} 次", 1))
            typePin("333333")
            waitFor(I18n.t("尝试次数过多，请 {0} 秒后再试", 30))
            // The pad is disabled while cooling down: even the right PIN stays on the gate.
            compose.onNodeWithText(I18n.t("请稍后再试")).assertExists()
            compose.onNodeWithText("1").assertIsNotEnabled()
            typePin("123456")
            compose.onNodeWithText(I18n.t("今日锁定")).assertDoesNotExist()

            // 31 seconds of virtual time passes the 30-second cooldown; the instrumented PinGuard
            // reads this clock.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(31))
            // Advancing the compose clock lets time-driven UI work run, so the gate can redraw now
            // that the cooldown is over.
            compose.mainClock.advanceTimeBy(1_000)
            compose.onNodeWithText(I18n.t("输入 6 位 PIN 继续")).assertExists()
            compose.onNodeWithText("1").assertIsEnabled()
            typePin("123456")
            waitFor(I18n.t("今日锁定"))
        }
    }
}
