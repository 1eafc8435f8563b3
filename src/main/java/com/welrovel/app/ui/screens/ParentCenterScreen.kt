/*
 * Builds the parent center page. It keeps the page's status values and dialog flags in remembered
 * state, reads again on each ON_RESUME the ones that can change elsewhere, and hands them, with
 * the TimeState figures, to ParentCenterScreenContent, which draws the cards. Cards below only
 * flip the dialog flags. The three dialogs are drawn here, after the page, so they sit over it.
 * The device-admin flags are shared MutableState objects, so the admin card and the resume
 * observer write the same values.
 */
package com.welrovel.app.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.welrovel.app.data.AppSettings
import com.welrovel.app.data.LimitMode
import com.welrovel.app.data.VoiceRepository
import com.welrovel.app.data.VoiceSlot
import com.welrovel.app.engine.TimeEngine
import com.welrovel.app.engine.TimeState
import com.welrovel.app.i18n.I18n
import com.welrovel.app.remote.RemoteSync
import com.welrovel.app.ui.components.AppCard
import com.welrovel.app.ui.components.AppPage
import com.welrovel.app.ui.components.IconTile
import com.welrovel.app.ui.components.SecondaryButton
import com.welrovel.app.ui.theme.LocalWelroVelColors
import com.welrovel.app.util.HardeningManager
import com.welrovel.app.util.PermissionUtils
import kotlin.math.roundToInt

@Composable
fun ParentCenterScreen(
    settings: AppSettings,
    ts: TimeState,
    onEmergencyLock: () -> Unit,
    onGoSettings: () -> Unit,
    onGoRules: () -> Unit,
    onGoAppLimits: () -> Unit,
    onGoReport: () -> Unit,
    onGoProtection: () -> Unit,
    onGoRewards: () -> Unit,
    onGoVoiceSlots: () -> Unit,
    onGoAdvanced: () -> Unit,
) {
    val colors = LocalWelroVelColors.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val lifecycleOwner = LocalLifecycleOwner.current
    // The three dialog flags are handed down as MutableState, so cards deep in the content can
    // open a dialog that this function draws.
    val showAdhocDialog = remember { mutableStateOf(false) }
    val showResetDialog = remember { mutableStateOf(false) }
    val showRemoteDialog = remember { mutableStateOf(false) }
    // 30 is the first slider position. Because it is remembered here rather than inside the
    // dialog, the last chosen length is kept when the dialog is closed and opened again.
    val adhocChoice = remember { mutableIntStateOf(30) }
    // Each initial value is read once, on first composition, since remember has no keys. Later
    // reads come only from the resume observer or from the remote dialog's onChanged.
    val remoteStatus = remember { mutableStateOf(RemoteSync.status(context)) }
    val deviceOwnerOn = remember { mutableStateOf(HardeningManager.isDeviceOwner(context)) }
    val deviceAdminOn = remember { mutableStateOf(PermissionUtils.isDeviceAdminActive(context)) }
    val adminBusy = remember { mutableStateOf(false) }
    // These two are plain Ints passed by value into the content, so each new value recomposes the
    // page and builds a fresh content instance.
    var protectionIssues by remember { mutableIntStateOf(ProtectionChecks.read(context).issues) }
    var recordedClips by remember { mutableIntStateOf(countRecordedClips(context)) }
    val toast: (String) -> Unit = { Toast.makeText(context, it, Toast.LENGTH_SHORT).show() }

    // Permissions, device admin, pairing and clips may change on other pages or in system
    // settings, so they are read again whenever the page resumes.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                deviceOwnerOn.value = HardeningManager.isDeviceOwner(context)
                deviceAdminOn.value = PermissionUtils.isDeviceAdminActive(context)
                remoteStatus.value = RemoteSync.status(context)
                protectionIssues = ProtectionChecks.read(context).issues
                recordedClips = countRecordedClips(context)
            }
        }
        // A lifecycle that is already resumed replays ON_RESUME to a new observer, so on first
        // show the values are read a second time right after the initial reads.
        lifecycleOwner.lifecycle.addObserver(observer)
        // The effect block must end in a DisposableEffectResult. This call's result is what runs
        // when lifecycleOwner changes or the page leaves composition.
        ParentCenterScreenDisposable(lifecycleOwner, observer)
    }

    // The bar follows the running period (session, day or ad-hoc timer), like the remaining text.
    val progress = if (ts.limitSeconds > 0) (ts.usedSeconds.toFloat() / ts.limitSeconds).coerceIn(0f, 1f) else 0f
    // progress guards against a zero limit: limitSeconds 0 gives 0 instead of a division by zero,
    // and 1800 used of 3600 gives 0.5, shown as 50%.
    AppPage(I18n.t("家长中心")) {
        // Arguments are positional and must follow the constructor order; several are Ints or
        // lambdas of the same type, so a swap would still compile. The headline uses
        // totalUsedSeconds / 60 (125 s gives 2), while the bar uses the running period's
        // usedSeconds.
        ParentCenterScreenContent(
            settings, ts.totalUsedSeconds / 60, colors, progress, ts.limitMode == LimitMode.SESSIONS, ts,
            ts.dailyLimitSeconds, ts.graceActive, ts.remainingSeconds / 60, (progress * 100).roundToInt(), toast,
            showAdhocDialog, onGoRules, onGoAppLimits, onGoReport, protectionIssues, onGoProtection,
            I18n.t("{0}/{1} 段已录制", recordedClips, VoiceSlot.entries.size), onGoVoiceSlots, context,
            onGoRewards, onGoSettings, onGoAdvanced, remoteStatus, showRemoteDialog, showResetDialog, scope,
            deviceOwnerOn, deviceAdminOn, adminBusy,
        )(this)
        // Locks until the next day's reset or a parent unlock, then hands the device back.
        SecondaryButton(I18n.t("今日锁定"), onClick = { TimeEngine.forceLock(); onEmergencyLock() })
        Spacer(Modifier.height(24.dp))
    }

    // Dismissing only clears the flag; adhocChoice keeps its value. Starting the timer is left to
    // ParentCenterScreenStartAdhocButton, which gets the same flag and the same choice.
    if (showAdhocDialog.value) {
        AlertDialog(
            onDismissRequest = { showAdhocDialog.value = false },
            confirmButton = { ParentCenterScreenStartAdhocButton(toast, adhocChoice, showAdhocDialog, colors) },
            dismissButton = {
                TextButton(onClick = { showAdhocDialog.value = false }) { with(ParentCenterCancelLabel(colors)) { Content() } }
            },
            title = { Text(I18n.t("从现在开始计时"), fontWeight = FontWeight.Bold) },
            text = {
                Column {
                    // Each of the two sentences goes through I18n.t on its own, and they are
                    // joined after translation.
                    Text(I18n.t("选一个时长，立刻开始倒数。时间到后会全屏锁定，只能用家长 PIN 解开。\n") + I18n.t("计时期间不受每日额度和睡觉时间限制。"), fontSize = 12.sp, color = colors.muted)
                    // Shows the snapped slider value. A raw 37.4 gives 37.4 / 5 = 7.48, which
                    // rounds to 7, times 5 = 35. steps = 22 leaves 24 stops, from 5 through 120.
                    Text(I18n.t("{0} 分钟", adhocChoice.intValue), fontSize = 24.sp, fontWeight = FontWeight.ExtraBold, color = colors.primary)
                    // 5-minute stops from 5 to 120, as for custom added time.
                    Slider(
                        value = adhocChoice.intValue.toFloat(),
                        onValueChange = { adhocChoice.intValue = ((it / 5).roundToInt() * 5).coerceIn(5, 120) },
                        valueRange = 5f..120f,
                        steps = 22,
                    )
                }
            },
        )
    }

    // Confirming is handled by ParentCenterResetAction, which gets the same flag so it can close
    // the dialog itself.
    if (showResetDialog.value) {
        AlertDialog(
            onDismissRequest = { showResetDialog.value = false },
            confirmButton = { ParentCenterResetAction(toast, showResetDialog, colors).Content() },
            dismissButton = { TextButton(onClick = { showResetDialog.value = false }) { ParentCenterScreenCancelLabel(colors) } },
            title = { Text(I18n.t("重置今天的用量？"), fontWeight = FontWeight.Bold) },
            text = { Text(I18n.t("今日用量和次数将清零，临时计时将结束。睡觉时间规则仍然生效。\n") + I18n.t("规则、录音和历史记录不受影响。"), fontSize = 12.sp) },
        )
    }

    // onChanged reads RemoteSync.status again at once, so the pairing row updates without waiting
    // for the next resume.
    if (showRemoteDialog.value) {
        RemoteSyncDialog(
            onDismiss = { showRemoteDialog.value = false },
            onChanged = { remoteStatus.value = RemoteSync.status(context) },
        )
    }
}

/**
 * Counts the VoiceSlot entries that have a clip in a freshly built VoiceRepository. With nothing
 * recorded it returns 0, and the summary shows 0 of the total.
 */
private fun countRecordedClips(context: Context): Int {
    val repository = VoiceRepository(context)
    return VoiceSlot.entries.count { repository.hasClip(it) }
}

/** A tile of the parent center's function grid: icon, title and a one-line state. */
@Composable
internal fun FunctionCard(
    icon: ImageVector,
    title: String,
    subtitle: String,
    color: Color,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val colors = LocalWelroVelColors.current
    // The whole card is the click target. The caller's modifier, such as a Row weight, is kept,
    // and clickable is added after it.
    AppCard(modifier.clickable(onClick = onClick), padding = 14.dp) {
        IconTile(icon, color, size = 36.dp, iconSize = 19.dp)
        Spacer(Modifier.height(10.dp))
        Text(title, color = colors.onSurface, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        // maxLines = 2 caps longer state lines, such as the rules summary with its weekend part.
        Text(subtitle, color = colors.muted, fontSize = 10.sp, maxLines = 2)
    }
}
