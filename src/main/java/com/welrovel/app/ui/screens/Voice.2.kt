package com.welrovel.app.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.BatteryAlert
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Stop
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.welrovel.app.audio.VoicePlayer
import com.welrovel.app.data.AppSettings
import com.welrovel.app.data.VoiceSlot
import com.welrovel.app.data.VoiceRepository
import com.welrovel.app.i18n.I18n
import com.welrovel.app.ui.components.AppCard
import com.welrovel.app.ui.components.AppPage
import com.welrovel.app.ui.components.PrimaryButton
import com.welrovel.app.ui.components.SectionLabel
import com.welrovel.app.ui.components.grainOverlay
import com.welrovel.app.ui.theme.heroBrush
import com.welrovel.app.ui.theme.LocalWelroVelColors
import kotlinx.coroutines.launch

@Composable fun VoiceSlotsScreen(settings: AppSettings, onBack: () -> Unit, onOpenSlot: (VoiceSlot) -> Unit, onPlayWhenSilent: (Boolean) -> Unit) {
    val ctx = LocalContext.current; val c = LocalWelroVelColors.current
    // Remembered so recompositions keep one repository instead of creating a new one each time.
    val repo = remember { VoiceRepository(ctx) }
    // Starts as an empty map, so the first frame shows every slot as unrecorded and hides the
    // delete-all button until the repository emits.
    val clips by repo.clips.collectAsStateWithLifecycle(emptyMap())
    // Playback state is shared across the app. Each row compares it with its own slot key, so at
    // most one row shows Stop.
    val playingKey by VoicePlayer.playingKey.collectAsStateWithLifecycle()
    var confirmDelete by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    AppPage(I18n.t("语音提醒"), onBack) {
        Spacer(Modifier.height(6.dp))
        // Header: mic icon, description and recorded-slot count
        Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(22.dp)).background(heroBrush()).grainOverlay().padding(15.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(44.dp).clip(RoundedCornerShape(14.dp)).background(Color.White.copy(0.55f)).border(1.dp, Color.White.copy(0.75f), RoundedCornerShape(14.dp)), contentAlignment = Alignment.Center) {
                Icon(Icons.Rounded.Mic, null, Modifier.size(22.dp), tint = c.primary)
            }
            Spacer(Modifier.width(11.dp))
            Column(Modifier.weight(1f)) {
                Text(I18n.t("用爸爸妈妈的声音提醒"), fontSize = 14.sp, fontWeight = FontWeight.ExtraBold)
                Text(I18n.t("录一段话，时间到的时候自动播放"), fontSize = 10.sp, color = c.onSurface.copy(0.62f))
            }
            Box(Modifier.clip(RoundedCornerShape(999.dp)).background(c.success.copy(0.16f)).padding(horizontal = 9.dp, vertical = 4.dp)) {
                // The clip map is keyed by slot, so this never exceeds the total. For example, two
                // recordings out of four slots reads "2/4".
                Text("${clips.size}/${VoiceSlot.entries.size}", fontSize = 10.sp, color = c.success, fontWeight = FontWeight.Bold)
            }
        }
        Spacer(Modifier.height(10.dp))
        AppCard(pad = 4.dp) {
            VoiceSlot.entries.forEach { slot ->
                val key = slot.key
                val clip = clips[slot]; val isPlaying = playingKey == key
                val label = I18n.t(slot.label)
                // Tapping the row opens the slot whether or not it has a recording. The play
                // button is a separate tap target.
                SettingRow(
                    icon = { Icon(Icons.Rounded.Mic, null, Modifier.size(19.dp), tint = if (clip != null) c.success else c.primary) },
                    title = label,
                    subtitle = clip?.let { voiceClipSummary(it) } ?: I18n.t("还未录制"),
                    onClick = { onOpenSlot(slot) },
                    trailing = {
                        if (clip != null) {
                            // The same button toggles. The slot key is passed so the player can
                            // report which row is playing, and the volume is read from the
                            // settings at tap time.
                            OutlinedButton(onClick = { if (isPlaying) VoicePlayer.stop() else VoicePlayer.play(clip, ctx, key, settings.voiceVolume) },
                                border = BorderStroke(1.dp, c.mintBorder), colors = ButtonDefaults.outlinedButtonColors(contentColor = c.mintText),
                                shape = RoundedCornerShape(999.dp), contentPadding = PaddingValues(horizontal = 10.dp, vertical = 0.dp), modifier = Modifier.height(28.dp)) {
                                Icon(if (isPlaying) Icons.Rounded.Stop else Icons.Rounded.PlayArrow, null, Modifier.size(12.dp)); Spacer(Modifier.width(3.dp)); Text(I18n.t(if (isPlaying) "停" else "听"), fontSize = 10.sp, fontWeight = FontWeight.Bold)
                            }
                        } else {
                            Box(Modifier.clip(RoundedCornerShape(999.dp)).background(c.primary.copy(0.08f)).padding(horizontal = 9.dp, vertical = 4.dp)) {
                                Text(I18n.t("录制"), fontSize = 10.sp, color = c.primary, fontWeight = FontWeight.Bold)
                            }
                        }
                    }, testTag = "voice_$key")
            }
        }
        Row(Modifier.fillMaxWidth().padding(top = 8.dp).clip(RoundedCornerShape(13.dp)).background(c.primary.copy(0.07f)).padding(11.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Rounded.Mic, null, Modifier.size(16.dp), tint = c.primary)
            Spacer(Modifier.width(8.dp))
            Text(I18n.t("在安静的房间，离麦克风 10–20 厘米，说 5–15 秒就好。"), fontSize = 10.sp, color = c.primary, lineHeight = 15.sp)
        }
        SectionLabel(I18n.t("播放"))
        AppCard(pad = 4.dp) {
            // The switch reflects the value in the settings and only forwards changes. The caller
            // is responsible for persisting them.
            SettingRow({ Icon(Icons.Rounded.BatteryAlert, null, Modifier.size(19.dp)) }, I18n.t("静音时播放"), I18n.t("手机静音或振动时，也用闹钟通道播放语音提醒。"),
                trailing = { SwitchDot(settings.voicePlayWhenSilent) { onPlayWhenSilent(it) } }, testTag = "voice_play_when_silent")
        }
        Spacer(Modifier.height(10.dp))
        // Only the label depends on whether a time-up clip exists. Both cases open the same slot.
        PrimaryButton(if (clips.containsKey(VoiceSlot.TIME_UP)) I18n.t("重录「时间到」提醒") else I18n.t("录一段「时间到」提醒"), { onOpenSlot(VoiceSlot.TIME_UP) })
        // Delete-all appears only when at least one clip is recorded.
        if (clips.isNotEmpty()) {
            Spacer(Modifier.height(9.dp))
            TextButton(onClick = { confirmDelete = true }, modifier = Modifier.fillMaxWidth()) { Text(I18n.t("删除全部语音提醒"), color = c.danger, fontWeight = FontWeight.SemiBold) }
        }
        Spacer(Modifier.height(10.dp))
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center) {
            Icon(Icons.Rounded.Lock, null, Modifier.size(12.dp), tint = c.muted)
            Spacer(Modifier.width(5.dp))
            Text(I18n.t("录音只保存在这台设备上，不会上传"), fontSize = 9.5.sp, color = c.muted)
        }
        Spacer(Modifier.height(24.dp))
    }
    // Placed outside the page content so the dialog overlays the whole screen.
    if (confirmDelete) {
        // Confirming stops playback before deleting, so nothing keeps playing a clip that is being
        // removed. The dialog closes only after the deletion call returns. Dismissing it deletes
        // nothing.
        AlertDialog(onDismissRequest = { confirmDelete = false }, title = { Text(I18n.t("删除全部语音提醒"), fontWeight = FontWeight.Bold) },
            text = { Text(I18n.t("将删除所有已录制的声音，时间承诺会恢复成普通提醒。")) },
            confirmButton = { TextButton(onClick = { scope.launch { VoicePlayer.stop(); repo.deleteAll(); confirmDelete = false } }) { Text(I18n.t("删除全部"), color = c.danger) } },
            dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text(I18n.t("取消"), color = c.muted) } })
    }
}
