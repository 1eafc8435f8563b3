/*
 * Runs a two-step PIN entry on a single PinPad. The first complete entry is parked in firstPin and
 * the pad is cleared. The second entry is compared with it, and only a match reaches onSubmit. As
 * soon as onSubmit's reply sets recoveryCode, the page swaps the pad for the recovery-code view,
 * which it leaves only through onDone. titleOverride replaces the page title and drops the
 * first-step headline, and introOverride replaces only the first-step subtitle.
 */
package com.welrovel.app.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welrovel.app.i18n.I18n
import com.welrovel.app.ui.components.AppCard
import com.welrovel.app.ui.components.AppPage
import com.welrovel.app.ui.components.PinPad
import com.welrovel.app.ui.theme.LocalWelroVelColors

/**
 * Sets the parent PIN (first setup, reset and change): the PIN is entered twice, then onSubmit
 * (AppViewModel.setPin) stores it and hands back the new recovery code, which is shown once.
 */
@Composable
fun PinSetupScreen(
    onBack: () -> Unit,
    onDone: () -> Unit,
    onSubmit: (String, (String) -> Unit) -> Unit,
    titleOverride: String? = null,
    introOverride: String? = null,
) {
    val colors = LocalWelroVelColors.current
    // The digits now on the pad. onChange also clears error, so a mismatch message disappears with
    // the first new digit.
    var pin by remember { mutableStateOf("") }
    // The first entry, kept while the second one is typed; null while the first is being entered.
    var firstPin by remember { mutableStateOf<String?>(null) }
    // Set only after a mismatch; null shows no error on the pad.
    var error by remember { mutableStateOf<String?>(null) }
    // Null until onSubmit's reply delivers a code. Nothing here sets it back to null, so once
    // shown the code view stays for the life of this composition.
    var recoveryCode by remember { mutableStateOf<String?>(null) }

    AppPage(titleOverride ?: I18n.t("设置家长 PIN"), onBack) {
        // Copied to a local val because a delegated var cannot be smart-cast to non-null.
        val code = recoveryCode
        if (code != null) {
            Spacer(Modifier.height(8.dp))
            Text(I18n.t("请抄下恢复码"), style = MaterialTheme.typography.headlineLarge)
            Spacer(Modifier.height(14.dp))
            AppCard {
                Text(I18n.t("8 位恢复码"), color = colors.muted, fontSize = 11.sp)
                Spacer(Modifier.height(6.dp))
                Text(code, color = colors.primary, fontSize = 30.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace, letterSpacing = 4.sp)
            }
            Spacer(Modifier.height(10.dp))
            Text(
                I18n.t("忘记 PIN 时用它重置 PIN（不能解除管控）。只显示这一次，请写在安全的地方。"),
                color = colors.muted,
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(18.dp))
            OutlinedButton(onClick = onDone, modifier = Modifier.fillMaxWidth().height(48.dp)) { NotedLabel(colors) }
        } else {
            // Derived from firstPin alone, so clearing firstPin on a mismatch also switches the
            // title and subtitle back to the first step.
            val confirming = firstPin != null
            Spacer(Modifier.height(8.dp))
            if (confirming) {
                Text(I18n.t("再输一次，确认没记错"), style = MaterialTheme.typography.headlineLarge)
            } else if (titleOverride == null) {
                Text(I18n.t("先给家长设置一把钥匙"), style = MaterialTheme.typography.headlineLarge)
            }
            Spacer(Modifier.height(14.dp))
            PinPad(
                title = if (confirming) I18n.t("确认 PIN") else I18n.t("输入 6 位 PIN"),
                subtitle = if (confirming) I18n.t("请再输入一次")
                    else introOverride ?: I18n.t("6 位数字，只有家长知道。忘记 PIN 可以用恢复码重置。"),
                value = pin,
                error = error,
                enabled = true,
                onChange = { pin = it; error = null },
                onComplete = { entered ->
                    val first = firstPin
                    if (first == null) {
                        // The first entry is kept and the pad emptied, so the second entry starts
                        // from zero digits.
                        firstPin = entered
                        pin = ""
                    } else if (first == entered) {
                        // pin is not cleared on a match, so the pad keeps the entered digits until
                        // the reply swaps the page to the code view.
                        onSubmit(entered) { recoveryCode = it }
                    } else {
                        // A mismatch starts over from the first entry.
                        firstPin = null
                        pin = ""
                        // Both steps are reset together, so the user re-enters the first PIN
                        // rather than retrying only the confirmation.
                        error = I18n.t("两次输入不一致，请重来")
                    }
                },
            )
        }
    }
}
