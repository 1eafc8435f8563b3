/*
 * Hosts the app's Compose UI and ties the activity lifecycle to TimeEngine and GuardService.
 * onCreate starts both, routes the launch intent through handleIntent, then composes WelroVelApp
 * from the view model's settings and the engine's time state. A LaunchedEffect checks again
 * whether LockActivity should come to the front each time the lock state, lock reason or hardening
 * flag changes. onResume and onPause toggle the engine's foreground flag, and onStop removes the
 * task once onboarding is done unless something keeps it.
 */
package com.welrovel.app

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.welrovel.app.analytics.Analytics
import com.welrovel.app.engine.TimeEngine
import com.welrovel.app.service.GuardService
import com.welrovel.app.ui.WelroVelApp
import com.welrovel.app.util.AppTaskGuard
import com.welrovel.app.util.HardeningManager
import com.welrovel.app.util.LocaleHelper

class MainActivity : FragmentActivity() {

    private val viewModel: AppViewModel by viewModels()

    override fun attachBaseContext(newBase: Context) {
        // Wrapping the base context before any resources load makes the activity use whatever
        // locale LocaleHelper applies.
        super.attachBaseContext(LocaleHelper.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        TimeEngine.start(this)
        GuardService.start(this)
        // Routing the intent before setContent sets the target screen before the first
        // composition.
        handleIntent(intent)
        setContent {
            val settings by viewModel.settings.collectAsStateWithLifecycle()
            val timeState by TimeEngine.state.collectAsStateWithLifecycle()

            // Beim frischen Start die Sperre sofort nach vorn holen, wenn sie
            // aktiv ist und die Daten bereit sind.
            LaunchedEffect(timeState.locked, timeState.reason, settings.hardeningEnabled) {
                // Data counts as ready once the engine has loaded the stored settings.
                val dataReady = TimeEngine.settingsLoaded
                // The effect restarts when any of its keys changes, so a lock that engages while
                // the app is open is also checked, not just one present at launch.
                if (AppTaskGuard.shouldForegroundLockOnLaunch(
                        this@MainActivity,
                        timeState.locked,
                        timeState.reason,
                        settings.hardeningEnabled,
                        dataReady,
                    )
                ) {
                    LockActivity.show(this@MainActivity, timeState.reason)
                }
            }

            WelroVelApp(viewModel, settings)
        }
    }

    override fun onResume() {
        super.onResume()
        // The engine sees the app as foreground from here until onPause clears the flag.
        TimeEngine.appForeground = true
        viewModel.refreshAppUpdate()
    }

    override fun onPause() {
        TimeEngine.appForeground = false
        Analytics.flushAsync()
        super.onPause()
    }

    override fun onStop() {
        super.onStop()
        // A configuration change stops and recreates the activity, and removing the task then
        // would close the app.
        if (isChangingConfigurations) return
        if (AppTaskGuard.shouldKeepTask()) return
        // Gehärtete Sperre als Device Owner: Task am Leben halten.
        if (TimeEngine.state.value.locked &&
            TimeEngine.currentSettings.hardeningEnabled &&
            HardeningManager.isDeviceOwner(this)
        ) return
        // Until onboarding is done, stopping keeps the task so setup can resume.
        if (TimeEngine.currentSettings.onboardingDone) {
            finishAndRemoveTask()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent replaces the stored intent so later reads of intent see this one rather than
        // the launch intent.
        setIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent?) {
        if (intent == null) return
        // The checks run in a fixed order and the first set flag wins: the hardening lock beats
        // the leave message, which beats the parent gate.
        if (intent.getBooleanExtra(EXTRA_HARDENING_LOCK, false)) {
            viewModel.navigate(Screen.HardeningLock)
            return
        }
        if (intent.getBooleanExtra(EXTRA_LEAVE_MESSAGE, false)) {
            viewModel.navigate(Screen.LeaveMessage)
            return
        }
        // PIN-Eingabe sofort anzeigen
        if (intent.getBooleanExtra(EXTRA_OPEN_PARENT_GATE, false)) {
            viewModel.setFromLock(intent.getBooleanExtra(EXTRA_FROM_LOCK, false))
            // Without an unlock-only extra, the from-lock value is used, so from_lock=true alone
            // gives unlockOnly=true.
            viewModel.setUnlockOnly(
                intent.getBooleanExtra(EXTRA_UNLOCK_ONLY,
                    intent.getBooleanExtra(EXTRA_FROM_LOCK, false)),
            )
            viewModel.setClearTamper(intent.getBooleanExtra(EXTRA_CLEAR_TAMPER, false))
            viewModel.navigate(Screen.ParentGate)
        }
    }

    /**
     * Intent extra keys that handleIntent reads as boolean flags.
     */
    companion object {
        const val EXTRA_OPEN_PARENT_GATE = "open_parent_gate"
        const val EXTRA_FROM_LOCK = "from_lock"
        const val EXTRA_UNLOCK_ONLY = "unlock_only"
        const val EXTRA_CLEAR_TAMPER = "clear_tamper"
        const val EXTRA_HARDENING_LOCK = "hardening_lock"
        const val EXTRA_LEAVE_MESSAGE = "leave_message"
    }
}
