/*
 * Shows the parent PIN page and its recovery-code dialog. The PIN, the error and the dialog flag
 * live here and go to ParentGateScreenContent as MutableState; that content runs onVerify and can
 * set them. The lockout countdown below writes into the same error state. A correct recovery code
 * closes the dialog and calls onForgot, while a wrong one shows an error under the field.
 */
package com.welrovel.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.FragmentActivity

import com.welrovel.app.PinCheck
import com.welrovel.app.data.AppSettings
import com.welrovel.app.i18n.I18n
import com.welrovel.app.ui.components.AppCard
import com.welrovel.app.ui.components.AppPage
import com.welrovel.app.ui.theme.LocalWelroVelColors
import com.welrovel.app.util.BiometricHelper
import com.welrovel.app.util.PinGuard
import kotlinx.coroutines.delay

/**
 * Parent PIN gate in front of every parent entry. onVerify is AppViewModel.verifyPin, onReset
 * AppViewModel.verifyRecoveryCode; a correct recovery code leads on through onForgot (PinReset).
 */
@Composable
internal fun ParentGateScreen(
    settings: AppSettings,
    onBack: () -> Unit,
    onSuccess: () -> Unit,
    onForgot: () -> Unit,
    onVerify: (String, (PinCheck) -> Unit) -> Unit,
    onReset: (String, (Boolean) -> Unit) -> Unit,
) {
    val colors = LocalWelroVelColors.current
    val context = LocalContext.current
    val pinState = remember { mutableStateOf("") }
    val errorState = remember { mutableStateOf<String?>(null) }
    val showRecoveryState = remember { mutableStateOf(false) }
    // A cooldown left from an earlier visit keeps the pad disabled from the start.
    val lockedSeconds = remember { mutableIntStateOf(PinGuard.lockedSeconds(context)) }
    // Keyed on biometricEnabled, so the device check runs again only when that setting changes,
    // not on every recomposition.
    val biometricReady = remember(settings.biometricEnabled) {
        settings.biometricEnabled && BiometricHelper.canAuthenticate(context)
    }

    // Counts the cooldown down once a second from PinGuard's own clock; at zero the pad opens again.
    LaunchedEffect(lockedSeconds.intValue > 0) {
        // The effect key is the Boolean lockedSeconds > 0, so the effect restarts only when a lock
        // starts or ends, not on every tick. Each pass reads PinGuard again rather than
        // subtracting: for example 30, then whatever PinGuard reports a second later.
        while (lockedSeconds.intValue > 0) {
            errorState.value = I18n.t("尝试次数过多，请 {0} 秒后再试", lockedSeconds.intValue)
            delay(1000)
            lockedSeconds.intValue = PinGuard.lockedSeconds(context)
            // The error is cleared only when the lock has run out, which also ends the loop.
            if (lockedSeconds.intValue == 0) errorState.value = null
        }
    }

    AppPage(I18n.t("家长验证"), onBack) {
        AppCard {
            // activity is null when the context is not a FragmentActivity. The content receives
            // biometricReady and activity separately.
            ParentGateScreenContent(
                verify = onVerify,
                onSuccess = onSuccess,
                biometricReady = biometricReady,
                colors = colors,
                activity = context as? FragmentActivity,
                lockedSeconds = lockedSeconds,
                pinState = pinState,
                errorState = errorState,
                showRecoveryState = showRecoveryState,
            )
        }
    }

    if (showRecoveryState.value) {
        // These are remembered inside the if, so the code and its error are dropped when the
        // dialog closes, and a reopened dialog starts empty.
        var code by remember { mutableStateOf("") }
        var codeError by remember { mutableStateOf<String?>(null) }
        AlertDialog(
            onDismissRequest = { showRecoveryState.value = false },
            title = { Text(I18n.t("用恢复码重置 PIN")) },
            text = {
                Column {
                    Text(I18n.t("输入设置 PIN 时抄下的 8 位恢复码。恢复码只能重置 PIN，不能解除管控。"), color = colors.muted, fontSize = 12.sp)
                    Spacer(Modifier.height(10.dp))
                    // Keeps digits only, at most 8 of them, so pasting 12a34-56789 gives 12345678.
                    // Any edit clears the error. Confirm stays disabled until exactly 8 digits are
                    // entered.
                    OutlinedTextField(
                        value = code,
                        onValueChange = { code = it.filter(Char::isDigit).take(8); codeError = null },
                        label = { Text(I18n.t("8 位恢复码")) },
                        isError = codeError != null,
                        supportingText = codeError?.let { { Text(it) } },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                        singleLine = true,
                    )
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        onReset(code) { ok ->
                            if (ok) {
                                // The dialog flag is cleared before onForgot leaves the page.
                                showRecoveryState.value = false
                                onForgot()
                            } else {
                                codeError = I18n.t("恢复码不正确")
                            }
                        }
                    },
                    enabled = code.length == 8,
                ) { ParentGateNextLabel(colors) }
            },
            dismissButton = {
                TextButton(onClick = { showRecoveryState.value = false }) { ParentGateCancelLabel(colors) }
            },
        )
    }
}
