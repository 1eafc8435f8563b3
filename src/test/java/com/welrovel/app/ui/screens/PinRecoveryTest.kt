/*
 * Sets a PIN and a recovery code before launch, then goes from the parent gate's forgot-PIN link
 * through a wrong and a right recovery code into PinReset. There it enters a new PIN twice and
 * acknowledges the new recovery code shown. After the activity is closed, the stored settings are
 * read back to prove that the new PIN verifies while the old PIN and the old recovery code no
 * longer do.
 */
package com.welrovel.app.ui.screens

import android.app.Application
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.welrovel.app.MainActivity
import com.welrovel.app.data.SettingsRepository
import com.welrovel.app.i18n.I18n
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Forgotten PIN: the recovery code leads from the gate to PinReset, which sets a new PIN. */
@RunWith(RobolectricTestRunner::class)
class PinRecoveryTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    private fun typePin(pin: String) = pin.forEach { compose.onNodeWithText(it.toString()).performScrollTo().performClick() }

    /**
     * Takes a key rather than finished text and passes it through I18n.t before polling for up to
     * 10 seconds.
     */
    private fun waitFor(key: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(I18n.t(key)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun recoveryCodeOpensPinResetAndReplacesThePin() {
        // One repository serves both the setup and the final checks.
        val repo = SettingsRepository(app)
        runBlocking {
            repo.setPin("123456")
            repo.setRecoveryCode("24681357")
            repo.setOnboardingDone(true)
        }
        ActivityScenario.launch<MainActivity>(app.packageManager.getLaunchIntentForPackage(app.packageName)!!).use {
            compose.onNodeWithContentDescription(I18n.t("家长中心")).performClick()
            compose.onNodeWithText(I18n.t("忘记 PIN？")).performScrollTo().performClick()
            compose.onNodeWithText(I18n.t("用恢复码重置 PIN")).assertExists()
            // The code field is found as the only node that accepts text input; a code different
            // from the stored one must be refused.
            compose.onNode(hasSetTextAction()).performTextInput("13572468")
            compose.onNodeWithText(I18n.t("下一步")).performClick()
            waitFor("恢复码不正确")
            // Cleared first so that the field holds only the right code, not both codes.
            compose.onNode(hasSetTextAction()).performTextClearance()
            compose.onNode(hasSetTextAction()).performTextInput("24681357")
            compose.onNodeWithText(I18n.t("下一步")).performClick()

            waitFor("重设家长 PIN")
            // Typed twice: once to enter the new PIN and once to confirm it.
            typePin("654321")
            typePin("654321")
            waitFor("请抄下恢复码")
            compose.onNodeWithText(I18n.t("我已记下")).performScrollTo().performClick()
            compose.onNodeWithContentDescription(I18n.t("家长中心")).assertExists()
        }
        val s = runBlocking { repo.settings.first() }
        assertTrue(repo.verifyPin("654321", s))
        assertFalse(repo.verifyPin("123456", s))
        // The old code fails too, so resetting the PIN also replaced the recovery code.
        assertFalse(repo.verifyRecoveryCode("24681357", s))
    }
}
