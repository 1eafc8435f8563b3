/*
 * Renders UI-kit composables in a bare ComponentActivity under Robolectric and checks them through
 * an empty compose rule. Each test must call setContent before it queries any node, because
 * setContent registers and launches the activity that the rule then finds. The PIN pad test
 * changes the pad's state from outside the composition through mutableStateOf and switches it to
 * enabled partway through. The theme test records each mode's colours while composing and compares
 * them only after the composition has gone idle.
 */
package com.welrovel.app.ui.components

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.welrovel.app.data.ThemeMode
import com.welrovel.app.ui.theme.LocalWelroVelColors
import com.welrovel.app.ui.theme.WelroVelTheme
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UiKitTest {
    @get:Rule val compose = createEmptyComposeRule()

    /** Shows [content] in a plain ComponentActivity, which the app's manifest doesn't list. */
    private fun setContent(content: @Composable () -> Unit) {
        // The shadow package manager has to know the activity before ActivityScenario can resolve
        // the launch intent, so registration comes before launch.
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        ActivityScenario.launch(ComponentActivity::class.java).onActivity { it.setContent(content = content) }
    }

    @Test
    fun pinPadReportsSixDigitsOnceAndIgnoresKeysWhileDisabled() {
        // Both values are snapshot state, so when the test assigns them the running PinPad
        // recomposes.
        var value by mutableStateOf("")
        var enabled by mutableStateOf(false)
        val completed = mutableListOf<String>()
        setContent {
            WelroVelTheme(ThemeMode.KIDS) {
                // onChange writes back into value, so the pad shows whatever it last reported;
                // onComplete only appends, so the list counts how many times completion fired.
                PinPad("PIN", "", value, null, enabled, onChange = { value = it }, onComplete = { completed += it })
            }
        }
        // The pad is still disabled here, so this click must not reach onChange and value stays
        // empty.
        compose.onNodeWithText("1").performClick()
        compose.waitForIdle()
        assertEquals("", value)
        enabled = true
        "2580147".forEach { compose.onNodeWithText(it.toString()).performClick() }
        compose.waitForIdle()
        // Seven keys are pressed but only six digits are kept, and completion fires once: the
        // trailing 7 is dropped.
        assertEquals(listOf("258014"), completed)
        assertEquals("258014", value)
    }

    @Test
    fun themePicksThePaletteOfItsMode() {
        // This map is filled as a side effect of composition and is read only after waitForIdle.
        val primaries = mutableMapOf<ThemeMode, Pair<Color, Color>>()
        setContent {
            // All modes are composed side by side in one content block, so a single composition
            // pass records every entry.
            ThemeMode.entries.forEach { mode ->
                WelroVelTheme(mode) { primaries[mode] = LocalWelroVelColors.current.primary to MaterialTheme.colorScheme.primary }
            }
        }
        compose.waitForIdle()
        assertEquals(Color(0xFF007AFF), primaries[ThemeMode.SIMPLE]?.first)
        assertEquals(Color(0xFFFF5C8A), primaries[ThemeMode.CANDY]?.first)
        assertEquals(Color(0xFFFF6489), primaries[ThemeMode.KIDS]?.first)
        // In every mode, the app palette's primary must match the Material colour scheme's
        // primary.
        primaries.values.forEach { (palette, scheme) -> assertEquals(palette, scheme) }
    }
}
