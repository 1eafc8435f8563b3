package com.welrovel.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.welrovel.app.engine.LockReason
import com.welrovel.app.engine.TimeEngine
import com.welrovel.app.ui.screens.HardeningLockScreen
import com.welrovel.app.ui.theme.WelroVelTheme
import com.welrovel.app.util.AppTaskGuard

/**
 * Full-screen lock page, brought to the front by MainActivity when the app is launched during a
 * lock. Its buttons hand over to MainActivity with the lock-flow extras; it finishes itself once
 * the engine unlocks.
 */
class LockActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        TimeEngine.start(this)
        setContent {
            val timeState by TimeEngine.state.collectAsStateWithLifecycle()
            // Read on every state emission; the engine emits again once settings are loaded.
            val settings = TimeEngine.currentSettings
            LaunchedEffect(timeState.locked) {
                if (!timeState.locked) finish()
            }
            WelroVelTheme(settings.themeMode) {
                HardeningLockScreen(
                    settings = settings,
                    timeState = timeState,
                    onUnlockOnly = { openParentGate(unlockOnly = true) },
                    onParentUnlock = { openParentGate(unlockOnly = false) },
                    onLeaveMessage = {
                        openMain(Intent(this, MainActivity::class.java).putExtra(MainActivity.EXTRA_LEAVE_MESSAGE, true))
                    },
                )
            }
        }
    }

    // As in MainActivity: while this page is in front the overlays stay away and nothing is counted.
    override fun onResume() {
        super.onResume()
        TimeEngine.appForeground = true
    }

    override fun onPause() {
        TimeEngine.appForeground = false
        super.onPause()
    }

    private fun openParentGate(unlockOnly: Boolean) {
        openMain(
            Intent(this, MainActivity::class.java)
                .putExtra(MainActivity.EXTRA_OPEN_PARENT_GATE, true)
                .putExtra(MainActivity.EXTRA_FROM_LOCK, true)
                .putExtra(MainActivity.EXTRA_UNLOCK_ONLY, unlockOnly)
        )
    }

    /** MainActivity takes over the lock flow, so this page steps aside. */
    private fun openMain(intent: Intent) {
        startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
        finish()
    }

    companion object {
        fun show(context: Context, reason: LockReason?) {
            Log.d("LockActivity", "show lock page reason=$reason")
            // MainActivity.onStop would otherwise remove the task, and this page with it.
            AppTaskGuard.beforeExternalLaunch()
            val intent = Intent(context, LockActivity::class.java)
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }
}
