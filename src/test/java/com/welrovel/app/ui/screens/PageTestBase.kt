/*
 * Shared base for page tests. Setup runs in three steps, in order: onboard writes settings, today
 * writes the engine's usage data for the day, and launch starts MainActivity and remembers its
 * scenario. viewModel, open and screen all go through that scenario, so they work only after
 * launch. node finds text even inside lazy lists and scrollable columns, and click and waitFor
 * build on it or on plain text queries.
 */
package com.welrovel.app.ui.screens

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.welrovel.app.AppViewModel
import com.welrovel.app.MainActivity
import com.welrovel.app.Screen
import com.welrovel.app.data.RuleConfig
import com.welrovel.app.data.SettingsRepository
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.robolectric.Shadows.shadowOf

/**
 * Set-up shared by the page tests: an onboarded install whose engine data for today is written the
 * way TimeEngine stores it, then MainActivity started from the launcher intent.
 */
abstract class PageTestBase {
    @get:Rule val compose = createEmptyComposeRule()
    protected val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Set by launch; viewModel and every helper built on it need launch to have run first.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>

    /** Onboarded with [config]; weekend equals weekday and bedtime is off, so neither day nor hour matters. */
    protected fun onboard(
        config: RuleConfig = RuleConfig(weekendLimitMinutes = 120, bedtimeEnabled = false),
        appLimits: Map<String, Int>? = null,
    ) = runBlocking {
        // PIN first, then rules and limits, and the onboarding flag last, so the app never starts
        // with the flag set and rules missing.
        SettingsRepository(app).run { setPin(PIN); setRuleConfig(config, appLimits); setOnboardingDone(true) }
    }

    /** Today's used seconds and further engine keys (app_usage, rewards_used, history...). */
    protected fun today(usedSeconds: Int, vararg extra: Pair<String, Any>) {
        // The date is today's ISO date, so the usage counts as today's rather than as an older
        // day's.
        val edit = app.getSharedPreferences("time_promise_usage", Context.MODE_PRIVATE).edit()
            .putString("date", LocalDate.now().toString()).putInt("used_seconds", usedSeconds)
        extra.forEach { (key, value) ->
            when (value) { is Int -> edit.putInt(key, value); is Long -> edit.putLong(key, value); else -> edit.putString(key, "$value") }
        }
        // commit writes synchronously, so the data is on disk before the activity starts.
        edit.commit()
    }

    /** Another installed app with a launcher entry. */
    protected fun installApp(pkg: String, label: String) {
        // The label is set directly, so the app shows under that name without any resources.
        val info = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
        val pm = shadowOf(app.packageManager)
        pm.installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = info })
        // The resolve info makes the package show up in queries for launcher activities, not
        // merely as installed.
        pm.addResolveInfoForIntent(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
            ResolveInfo().apply {
                activityInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.Main"; applicationInfo = info }
                nonLocalizedLabel = label
            },
        )
    }

    protected fun launch(): ActivityScenario<MainActivity> =
        ActivityScenario.launch<MainActivity>(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
            .also { scenario = it }

    /**
     * onActivity runs on the main thread before it returns, so vm is set by the time it is read.
     */
    protected fun viewModel(): AppViewModel {
        var vm: AppViewModel? = null
        scenario.onActivity { vm = ViewModelProvider(it)[AppViewModel::class.java] }
        return vm!!
    }

    protected fun open(screen: Screen) { viewModel().navigate(screen); compose.waitForIdle() }

    /**
     * Idling first lets pending navigation settle before the current screen is read.
     */
    protected fun screen(): Screen? { compose.waitForIdle(); return viewModel().screen.value }

    /** The node with [text], scrolled into view (lazy lists compose only what they show). */
    protected fun node(text: String): SemanticsNodeInteraction {
        // A lazy list composes only its visible items, so if any lazy list exists, the first one
        // is scrolled to the text before the node is looked up.
        val lazy = compose.onAllNodes(hasScrollToIndexAction())
        if (lazy.fetchSemanticsNodes().isNotEmpty()) lazy.onFirst().performScrollToNode(hasText(text))
        val found = compose.onNodeWithText(text)
        // A node inside a scrollable container is scrolled into view; one outside any is returned
        // as it is, since scrolling it would fail.
        return if (hasAnyAncestor(hasScrollAction()).matches(found.fetchSemanticsNode())) found.performScrollTo() else found
    }

    protected fun click(text: String) { node(text).performClick(); compose.waitForIdle() }

    protected fun waitFor(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Digits can also occur in other text on screen, so the first node showing each digit is
     * pressed.
     */
    protected fun typePin() = PIN.forEach { compose.onAllNodesWithText("$it").onFirst().performClick() }

    companion object {
        const val PIN = "123456"
        const val GAME = "com.example.game"
    }
}
