/*
 * Lays out the parent-verification panel: a PIN pad, an optional fingerprint button and a
 * forgot-PIN link, separated by fixed spacers. The pin, error, lock-seconds and recovery flag live
 * in holders owned by the caller, and this code reads and writes them through small private
 * helpers. A completed code goes to verify, whose callback handles three results. Success calls
 * onSuccess, a wrong PIN shows the attempts left, and a lock stores its duration, which disables
 * the pad. Fingerprint success also leads to onSuccess, while the link only raises the recovery
 * flag.
 */
package com.welrovel.app.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.FragmentActivity

import com.welrovel.app.PinCheck
import com.welrovel.app.i18n.I18n
import com.welrovel.app.ui.components.PinPad
import com.welrovel.app.ui.theme.WelroVelColors
import com.welrovel.app.util.BiometricHelper

/**
 * 大面板内容（PIN 键盘 + 可选指纹入口 + 找回链接）。
 */
@Composable
internal fun ParentGateScreenContent(
    verify: (String, (PinCheck) -> Unit) -> Unit,
    onSuccess: () -> Unit,
    biometricReady: Boolean,
    colors: WelroVelColors,
    activity: FragmentActivity?,
    lockedSeconds: MutableIntState,
    pinState: MutableState<String>,
    errorState: MutableState<String?>,
    showRecoveryState: MutableState<Boolean>
) {
    Spacer(Modifier.height(20.dp))
    PinPad(
        title = I18n.t("家长验证"),
        subtitle = if (gateLockedSeconds(lockedSeconds) > 0) {
            I18n.t("请稍后再试")
        } else {
            I18n.t("输入 6 位 PIN 继续")
        },
        value = gatePin(pinState),
        error = gateError(errorState),
        enabled = gateLockedSeconds(lockedSeconds) == 0,
        onChange = {
            setGatePin(pinState, it)
            setGateError(errorState, null)
        },
        onComplete = { code ->
            verify(code) { result ->
                when (result) {
                    is PinCheck.Success -> onSuccess()
                    is PinCheck.Wrong -> {
                        // The attempts left are inserted into the message: with attemptsLeft = 2
                        // it reads "还可尝试 2 次".
                        setGateError(
                            errorState,
                            I18n.t("PIN 不正确，还可尝试 {0} 次", result.attemptsLeft)
                        )
                        // Clearing the pin lets the user start the next try from an empty pad.
                        setGatePin(pinState, "")
                    }
                    is PinCheck.Locked -> {
                        // Storing the lock seconds makes the pad disabled and changes its
                        // subtitle. For example, 30 also shows "请 30 秒后再试".
                        setGateLockedSeconds(lockedSeconds, result.seconds)
                        setGateError(
                            errorState,
                            I18n.t("尝试次数过多，请 {0} 秒后再试", result.seconds)
                        )
                        setGatePin(pinState, "")
                    }
                }
            }
        }
    )

    // ── 可选指纹入口 ──────────────────────────────────────────────
    if (biometricReady) {
        Spacer(Modifier.height(10.dp))
        OutlinedButton(
            onClick = {
                if (activity != null) {
                    // The prompt runs only when an activity is present; with a null activity the
                    // click does nothing. Prompt errors share the error holder that PinPad
                    // displays.
                    BiometricHelper.prompt(
                        activity = activity,
                        onSuccess = onSuccess,
                        onError = { setGateError(errorState, it) }
                    )
                }
            },
            modifier = Modifier.fillMaxWidth().height(46.dp),
            shape = RoundedCornerShape(16.dp),
            colors = ButtonDefaults.outlinedButtonColors(contentColor = colors.primary),
            border = BorderStroke(1.dp, colors.line),
            content = {
                Text(I18n.t("使用指纹"), fontSize = 12.sp)
            }
        )
    }

    Spacer(Modifier.height(14.dp))
    TextButton(
        onClick = { setGateShowRecovery(showRecoveryState, true) },
        modifier = Modifier.fillMaxWidth(),
        content = {
            Text(
                text = I18n.t("忘记 PIN？"),
                color = colors.muted,
                fontSize = 11.sp
            )
        }
    )
    Spacer(Modifier.height(20.dp))
}

// The gate state lives in the screen (ParentGateScreen) and is handed in as these holders.
private fun gateLockedSeconds(state: MutableIntState): Int = state.intValue
/**
 * Each helper reads or writes a single holder. Writing a Compose state value recomposes the
 * composables that read it.
 */
private fun setGateLockedSeconds(state: MutableIntState, seconds: Int) { state.intValue = seconds }
private fun gatePin(state: MutableState<String>): String = state.value
private fun setGatePin(state: MutableState<String>, pin: String) { state.value = pin }
private fun gateError(state: MutableState<String?>): String? = state.value
private fun setGateError(state: MutableState<String?>, error: String?) { state.value = error }
private fun setGateShowRecovery(state: MutableState<Boolean>, show: Boolean) { state.value = show }
