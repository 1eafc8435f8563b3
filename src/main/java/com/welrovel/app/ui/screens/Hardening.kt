/*
 * Builds the Compose UI for the advanced page and the hardening (Device Owner) page, plus small
 * shared pieces: a bullet line, a copyable command box and a clipboard helper. HardeningScreen
 * reads device-owner and device-admin status from HardeningManager, then hands it with the
 * settings to HardeningContent, which shows either the protection switch and exit entry or the
 * activation steps. Changes leave only through callbacks (onToggle, onExit), so storing settings
 * and applying policies happen in the caller. Turning protection off and exiting hardening each
 * pass through a confirmation dialog, while turning it on calls onToggle(true) at once.
 */
package com.welrovel.app.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material.icons.rounded.LockOpen
import androidx.compose.material.icons.rounded.Shield
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welrovel.app.data.AppSettings
import com.welrovel.app.i18n.I18n
import com.welrovel.app.ui.components.AppCard
import com.welrovel.app.ui.components.AppPage
import com.welrovel.app.ui.components.SettingRow
import com.welrovel.app.ui.components.ToggleRow
import com.welrovel.app.ui.theme.LocalWelroVelColors
import com.welrovel.app.ui.theme.WelroVelColors
import com.welrovel.app.util.HardeningManager

/**
 * Entry page that links to hardening; hardeningActive and onHardening are passed straight through
 * to the row content and are not used here otherwise.
 */
@Composable
fun AdvancedScreen(
    hardeningActive: Boolean,
    onBack: () -> Unit,
    onHardening: () -> Unit
) {
    AppPage(title = I18n.t("高级"), onBack = onBack) {
        AppCard(elevation = 4.dp) {
            // The call returns a block that is invoked with this card's scope, so the row's
            // content is laid out inside the card.
            AdvancedHardeningRowContent(
                hardeningActive = hardeningActive,
                onHardening = onHardening,
            )(this)
        }

        // Sits outside the card as a muted footnote about how Device Owner mode can be turned off
        // and activated again.
        Text(
            text = I18n.t("加固模式使用 Android Device Owner 能力；关闭后可重新用 ADB 激活，部分厂商可能要求恢复出厂。"),
            modifier = Modifier.padding(14.dp),
            color = LocalWelroVelColors.current.muted,
            fontSize = 11.sp,
        )
    }
}

/**
 * Exit confirmation lives here, while the disable confirmation lives in HardeningContent; both
 * dialogs are drawn after the page, so they appear above it.
 */
@Composable
fun HardeningScreen(
    settings: AppSettings,
    onBack: () -> Unit,
    onToggle: (Boolean) -> Unit,
    onExit: () -> Unit
) {
    val colors = LocalWelroVelColors.current
    val ctx = LocalContext.current
    // Owner and admin status are read once and kept across recompositions, so a change made
    // outside the app (for example activation over ADB) shows only after this screen leaves
    // composition and is composed again.
    val isOwner = remember { HardeningManager.isDeviceOwner(ctx) }
    val isAdmin = remember { HardeningManager.isAdminActive(ctx) }
    // Passed down as a MutableState rather than a plain var, so HardeningContent can both open and
    // close the disable dialog.
    val confirmDisable: MutableState<Boolean> = remember { mutableStateOf(false) }
    var confirmExit by remember { mutableStateOf(false) }

    AppPage(title = I18n.t("加固模式"), onBack = onBack) {
        HardeningContent(
            isOwner = isOwner,
            ctx = ctx,
            isAdmin = isAdmin,
            colors = colors,
            settings = settings,
            confirmDisable = confirmDisable,
            onToggle = onToggle,
            onRequestExit = { confirmExit = true },
        )
    }

    // Confirming clears the flag before calling onExit, so the dialog is already closed if onExit
    // navigates away; dismissing or cancelling only clears the flag.
    if (confirmExit) {
        AlertDialog(
            onDismissRequest = { confirmExit = false },
            confirmButton = {
                TextButton(onClick = { confirmExit = false; onExit() }) { ConfirmLabel(colors) }
            },
            dismissButton = { TextButton(onClick = { confirmExit = false }) { Text(I18n.t("取消")) } },
            title = {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Default.Warning, contentDescription = null, tint = LocalWelroVelColors.current.danger)
                    Text(I18n.t("退出加固模式？"))
                }
            },
            text = {
                Text(
                    I18n.t("退出后，已加固的应用将恢复可自由卸载，防绕过保护也会解除。"),
                    color = LocalWelroVelColors.current.muted,
                    fontSize = 12.sp,
                )
            },
        )
    }

}

/**
 * One policy line: a bold dot in the primary colour, followed by the text indented by 8 dp.
 */
@Composable
internal fun Bullet(text: String) {
    Row(modifier = Modifier.padding(top = 6.dp), verticalAlignment = Alignment.Top) {
        Text("·", color = LocalWelroVelColors.current.primary, fontWeight = FontWeight.Bold)
        Text(text, fontSize = 12.sp, modifier = Modifier.padding(start = 8.dp))
    }
}

/**
 * Shows a command on the background colour with a copy button; the copy action comes from the
 * caller, for example copyToClipboard.
 */
@Composable
internal fun CommandBox(cmd: String, onCopy: () -> Unit) {
    val colors = LocalWelroVelColors.current
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 8.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(colors.background)
            .padding(12.dp)
    ) {
        Text(cmd, fontSize = 10.5.sp, color = colors.onSurface)
        TextButton(onClick = onCopy) { Text(I18n.t("复制")) }
    }
}

internal fun copyToClipboard(ctx: Context, text: String) {
    // getSystemService can return null; the safe call then skips setting the clip.
    val cm = ctx.getSystemService(ClipboardManager::class.java)
    cm?.setPrimaryClip(ClipData.newPlainText("WelroVel Device Owner", text))
    // The toast is shown even when no clipboard service was found.
    Toast.makeText(ctx, I18n.t("命令已复制"), Toast.LENGTH_SHORT).show()
}

/**
 * Body of the hardening page: the status card, then either the hardening switch with its policies
 * and the exit entry (device owner) or the activation steps (not yet device owner).
 */
@Composable
private fun ColumnScope.HardeningContent(
    isOwner: Boolean,
    ctx: Context,
    isAdmin: Boolean,
    colors: WelroVelColors,
    settings: AppSettings,
    confirmDisable: MutableState<Boolean>,
    onToggle: (Boolean) -> Unit,
    onRequestExit: () -> Unit,
) {
    // Remembered at this level, so the revealed flag survives recomposition and is handed to the
    // activation content.
    val revealed = remember { mutableStateOf(false) }
    AppCard {
        HardeningStatusRowContent(isOwner, colors)(this)
        // Covers the in-between case where device admin is active but Device Owner is not.
        if (!isOwner && isAdmin) {
            Text(I18n.t("设备管理器已开启，但还不是 Device Owner。"), fontSize = 12.sp, color = colors.muted, modifier = Modifier.padding(top = 6.dp))
        }
    }
    Spacer(Modifier.height(12.dp))
    // The switch, its policy list and the exit entry are shown only to a Device Owner; otherwise
    // only the activation steps appear.
    if (isOwner) {
        AppCard(padding = 4.dp) {
            // Turning on applies at once; turning off asks first.
            ToggleRow(Icons.Rounded.Shield, I18n.t("启用加固保护"), I18n.t("锁定页 Lock Task、暂停限额应用、防卸载与系统限制"), settings.hardeningEnabled) { on ->
                if (on) onToggle(true) else confirmDisable.value = true
            }
            Column(Modifier.padding(start = 12.dp, end = 12.dp, bottom = 10.dp)) {
                Bullet(I18n.t("禁止卸载本应用"))
                Bullet(I18n.t("锁定期间暂停已设限额的应用"))
                Bullet(I18n.t("禁止安全模式 / 新增用户 / 修改日期时间"))
                Bullet(I18n.t("Lock Task 白名单：本应用"))
            }
        }
        Spacer(Modifier.height(12.dp))
        AppCard(padding = 4.dp) {
            SettingRow(Icons.Rounded.LockOpen, I18n.t("退出加固模式（取消 Device Owner）"), I18n.t("将解除防卸载、Lock Task、暂停应用等系统限制，并取消本应用的 Device Owner 身份。"), onClick = onRequestExit)
        }
        Text(I18n.t("退出后系统限制会解除，设备恢复为普通管控模式；可再次通过 ADB 激活，部分厂商可能需要恢复出厂。"), fontSize = 11.sp, color = colors.muted, modifier = Modifier.padding(14.dp))
    } else {
        // The activation command is built from the context, and it is built again on each
        // recomposition of this branch.
        AppCard { HardeningActivationContent(colors, HardeningManager.activationCommand(ctx), ctx, HardeningManager.helperUrl, revealed)(this) }
    }

    // Confirming clears the flag, then calls onToggle(false). Cancelling leaves
    // settings.hardeningEnabled unchanged, so the switch, which reads that value, stays on.
    if (confirmDisable.value) {
        AlertDialog(
            onDismissRequest = { confirmDisable.value = false },
            confirmButton = {
                TextButton(onClick = { confirmDisable.value = false; onToggle(false) }) { Text(I18n.t("关闭"), color = colors.danger) }
            },
            dismissButton = { TextButton(onClick = { confirmDisable.value = false }) { Text(I18n.t("取消")) } },
            title = { Text(I18n.t("启用加固保护")) },
            text = { Text(I18n.t("锁定页 Lock Task、暂停限额应用、防卸载与系统限制"), fontSize = 12.sp) },
        )
    }
}

/**
 * Red bold label for the exit dialog's confirm button.
 */
@Composable
private fun ConfirmLabel(colors: WelroVelColors) {
    Text(I18n.t("确认退出"), color = colors.danger, fontWeight = FontWeight.Bold)
}
