package com.welrovel.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welrovel.app.data.VoiceClip
import com.welrovel.app.i18n.I18n.t
import com.welrovel.app.ui.components.IconTile
import com.welrovel.app.ui.theme.LocalWelroVelColors

// One voice slot: icon, title, trigger and recording state, with a play/stop
// button when a clip exists or a record shortcut otherwise.
@Composable
fun VoiceSlotRow(ui: SlotUi, clip: VoiceClip?, playing: Boolean, onRow: () -> Unit, onStop: () -> Unit) {
    val c = LocalWelroVelColors.current
    Row(Modifier.fillMaxWidth().clickable(onClick = onRow).padding(horizontal = 10.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        IconTile(ui.icon, c.primary, size = 34.dp, iconSize = 18.dp)
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(ui.title, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(ui.trigger, color = c.muted, fontSize = 9.5.sp)
                Text(" · ", color = c.muted, fontSize = 9.5.sp)
                Text(
                    if (clip != null) t("已录制 {0}", formatSeconds(clip.seconds)) else t("使用默认提示音"),
                    color = if (clip != null) c.success else c.muted,
                    fontSize = 9.5.sp,
                    fontWeight = if (clip != null) FontWeight.SemiBold else FontWeight.Normal,
                )
            }
        }
        if (clip != null) {
            // This inner clickable takes the tap, so pressing play or stop never also fires onRow.
            Box(
                Modifier.size(32.dp).clip(CircleShape)
                    .background(if (playing) c.primary else c.primary.copy(alpha = 0.12f))
                    .clickable(onClick = onStop),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    if (playing) Icons.Rounded.Stop else Icons.Rounded.PlayArrow,
                    if (playing) t("停止") else t("试听"),
                    Modifier.size(17.dp),
                    tint = if (playing) Color.White else c.primary,
                )
            }
        } else {
            // The record shortcut opens the same target as tapping the row.
            Text(
                t("去录制"),
                Modifier.clip(RoundedCornerShape(999.dp)).background(c.primary.copy(alpha = 0.1f))
                    .clickable(onClick = onRow).padding(horizontal = 10.dp, vertical = 5.dp),
                color = c.primary, fontSize = 10.sp, fontWeight = FontWeight.SemiBold,
            )
        }
        Spacer(Modifier.width(4.dp))
        Icon(Icons.Rounded.ChevronRight, null, Modifier.size(16.dp), tint = c.muted)
    }
}

@Composable
fun VoicePromiseRow(app: AppViewModel, promise: Promise, recording: RecordingSlot?, playingId: String?, onRecorded: (String) -> Unit, onPlay: (VoiceClip) -> Unit, onStopPlayback: () -> Unit) {
    val c = LocalWelroVelColors.current
    val clip = app.promiseVoice(promise.id)
    Box(Modifier.fillMaxWidth().padding(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The slot key "promise-<id>" is compared with the active recording's slotKey, so both
            // places must build the same string; only the matching row's mic shows as recording.
            MicButton(recording?.slotKey == "promise-${promise.id}", "promise-${promise.id}", true, { onRecorded(it) }, 34.dp, 15.dp)
            Spacer(Modifier.width(10.dp))
            // The non-filling weight lets short text shrink, while the spacer below pushes the
            // buttons to the right edge.
            Column(Modifier.weight(1f, fill = false)) {
                Text(promise.text, maxLines = 1, overflow = TextOverflow.Ellipsis, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                // With no clip, 4 seconds is shown in the muted colour instead of a recorded
                // length.
                Text(formatSeconds(clip?.seconds ?: 4), color = if (clip != null) c.success else c.muted, fontSize = 9.5.sp, fontWeight = FontWeight.SemiBold)
            }
            Spacer(Modifier.weight(1f))
            if (clip != null) {
                // Playback state is matched by the clip's slotKey, not the promise id. The same
                // onPlay(clip) runs whether the label reads stop or preview, so the caller decides
                // whether to start or stop.
                TextBtn(if (playingId == clip.slotKey) t("停止") else t("试听"), if (playingId == clip.slotKey) c.primary else c.ink, primary = playingId == clip.slotKey) { onPlay(clip) }
                Spacer(Modifier.width(4.dp))
                // Deletion runs as soon as it is tapped, with no confirmation.
                Box(Modifier.size(26.dp).clip(CircleShape).clickable { app.deletePromiseVoice(promise.id) }, contentAlignment = Alignment.Center) { Icon(Icons.Rounded.Delete, t("删除"), Modifier.size(13.dp), tint = c.danger) }
            }
        }
    }
}

@Composable
fun VoiceQuietTogglesCard(app: AppViewModel, items: List<Pair<String, String>>) {
    Panel(10.dp) {
        for ((i, item) in items.withIndex()) {
            val (key, title) = item
            val on = app.getVoiceQuietPref(key)
            // The click handler reads the stored preference again instead of using `on`, so the
            // flip is based on the current value even if this row has not recomposed yet.
            PrefToggleRow(title, t("不播放录音提示音"), on, { app.setVoiceQuietPref(key, !app.getVoiceQuietPref(key)) }, margin = false)
            // A divider goes only between items, never after the last one; an empty list draws an
            // empty panel.
            if (i < items.size - 1) Hairline()
        }
    }
}

@Composable
fun PrefToggleRow(title: String, sub: String, on: Boolean, onToggle: () -> Unit, margin: Boolean = true) {
    val c = LocalWelroVelColors.current
    // When margin is set, the outer 6dp padding is added before the inner horizontal and vertical
    // padding.
    Row(Modifier.fillMaxWidth().then(if (margin) Modifier.padding(6.dp) else Modifier).padding(horizontal = 12.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) { Text(title, fontSize = 12.sp, fontWeight = FontWeight.SemiBold); Text(sub, color = c.muted, fontSize = 10.sp) }
        ToggleSwitch(on, onToggle)
    }
}
