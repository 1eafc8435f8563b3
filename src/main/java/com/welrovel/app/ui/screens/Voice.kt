package com.welrovel.app.ui.screens

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AccessTime
import androidx.compose.material.icons.rounded.Bedtime
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.GraphicEq
import androidx.compose.material.icons.rounded.GridView
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Stop
import androidx.compose.material.icons.rounded.VolumeUp
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.welrovel.app.analytics.Analytics
import com.welrovel.app.audio.VoicePlayer
import com.welrovel.app.audio.VoiceRecorder
import com.welrovel.app.data.AppSettings
import com.welrovel.app.data.VOICE_MAX_DURATION_MS
import com.welrovel.app.data.VOICE_MIN_DURATION_MS
import com.welrovel.app.data.VoiceClip
import com.welrovel.app.data.VoiceRepository
import com.welrovel.app.data.VoiceSlot
import com.welrovel.app.i18n.I18n
import com.welrovel.app.i18n.I18n.t
import com.welrovel.app.ui.components.AppCard
import com.welrovel.app.ui.components.AppPage
import com.welrovel.app.ui.components.IconTile
import com.welrovel.app.ui.components.PrimaryButton
import com.welrovel.app.ui.components.SecondaryButton
import com.welrovel.app.ui.components.SectionLabel
import com.welrovel.app.ui.components.grainOverlay
import com.welrovel.app.ui.theme.LocalWelroVelColors
import com.welrovel.app.ui.theme.heroBrush
import java.io.File
import kotlin.math.roundToInt
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Display table that pairs each VoiceSlot with its title, subtitle, icon and sample lines.
val slotUi: Map<VoiceSlot, SlotUi> = mapOf(
    VoiceSlot.ADVANCE to SlotUi(
        I18n.t("提前提醒"), I18n.t("剩余 10 / 5 / 1 分钟"), Icons.Rounded.AccessTime,
        listOf(
            I18n.t("宝贝，还有 10 分钟就到时间啦，我们把这一局打完就收起来。"),
            I18n.t("再玩一会儿就该休息咯，先想好待会儿要做什么。"),
            I18n.t("时间快到了，准备一下和小平板说再见吧。"),
        ),
    ),
    VoiceSlot.TIME_UP to SlotUi(
        I18n.t("时间到"), I18n.t("时长用完、锁定页出现"), Icons.Rounded.VolumeUp,
        listOf(
            I18n.t("儿子，今天看平板的时间用完啦，该好好学习咯。"),
            I18n.t("宝贝，时间到啦，我们一起去看看书吧。"),
            I18n.t("说好的时间到啦，平板先休息，明天再玩。"),
        ),
    ),
    VoiceSlot.BEDTIME to SlotUi(
        I18n.t("睡觉时间"), I18n.t("进入睡觉时段"), Icons.Rounded.Bedtime,
        listOf(
            I18n.t("该睡觉啦，明天再玩，晚安。"),
            I18n.t("已经不早啦，把平板放好，我们去睡觉。"),
            I18n.t("晚安宝贝，今天表现很棒，明天见。"),
        ),
    ),
    VoiceSlot.APP_LIMIT to SlotUi(
        I18n.t("应用限额"), I18n.t("单个应用达到上限"), Icons.Rounded.GridView,
        listOf(
            I18n.t("抖音时间到啦，说好只玩一会儿的。"),
            I18n.t("这个应用今天的时间用完了，换个事情做吧。"),
            I18n.t("到限额啦，我们一起去外面走走。"),
        ),
    ),
)

@Composable fun VoiceSlotsScreen(settings: AppSettings, onBack: () -> Unit, onOpenSlot: (VoiceSlot) -> Unit, onPlayWhenSilent: (Boolean) -> Unit) {
    val ctx = LocalContext.current; val c = LocalWelroVelColors.current
    // Remembered so recompositions keep one repository instead of creating a new one each time.
    val repo = remember { VoiceRepository(ctx) }
    // Starts as an empty map, so the first frame shows every slot as unrecorded and hides the
    // delete-all button until the repository emits.
    val clipsState = repo.clips.collectAsStateWithLifecycle(emptyMap())
    val clips by clipsState
    // Playback state is shared across the app. Each row compares it with its own slot key, so at
    // most one row shows Stop.
    val playingKey = VoicePlayer.playingKey.collectAsStateWithLifecycle()
    val confirmDeleteState = remember { mutableStateOf(false) }
    var confirmDelete by confirmDeleteState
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
        AppCard(padding = 4.dp) {
            // Tapping a row opens the slot whether or not it has a recording. The play
            // button is a separate tap target.
            SlotListContent(onOpenSlot, playingKey, ctx, settings, c, clipsState)
        }
        Row(Modifier.fillMaxWidth().padding(top = 8.dp).clip(RoundedCornerShape(13.dp)).background(c.primary.copy(0.07f)).padding(11.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Rounded.Mic, null, Modifier.size(16.dp), tint = c.primary)
            Spacer(Modifier.width(8.dp))
            Text(I18n.t("在安静的房间，离麦克风 10–20 厘米，说 5–15 秒就好。"), fontSize = 10.sp, color = c.primary, lineHeight = 15.sp)
        }
        SectionLabel(I18n.t("播放"))
        AppCard(padding = 4.dp) {
            // The switch reflects the value in the settings and only forwards changes. The caller
            // is responsible for persisting them.
            SilentPlaybackToggle(settings, onPlayWhenSilent)
        }
        Spacer(Modifier.height(10.dp))
        // Only the label depends on whether a time-up clip exists. Both cases open the same slot.
        PrimaryButton(if (clips.containsKey(VoiceSlot.TIME_UP)) I18n.t("重录「时间到」提醒") else I18n.t("录一段「时间到」提醒"), { onOpenSlot(VoiceSlot.TIME_UP) })
        // Delete-all appears only when at least one clip is recorded.
        if (clips.isNotEmpty()) {
            Spacer(Modifier.height(9.dp))
            TextButton(onClick = { confirmDelete = true }, modifier = Modifier.fillMaxWidth()) { DeleteAllRecordingsLabel(c) }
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
        // Confirming closes the dialog at once, deletes every clip, then stops playback (see
        // DeleteAllButton). Dismissing it deletes nothing.
        AlertDialog(onDismissRequest = { confirmDelete = false }, title = { Text(I18n.t("删除全部语音提醒"), fontWeight = FontWeight.Bold) },
            text = { Text(I18n.t("将删除所有已录制的声音，时间承诺会恢复成普通提醒。")) },
            confirmButton = { DeleteAllButton(scope, repo, confirmDeleteState, c) },
            dismissButton = { TextButton(onClick = { confirmDelete = false }) { CancelButtonLabel(c) } })
    }
}

// One voice slot: icon, title, trigger and recording state, with a play/stop
// button when a clip exists or a record shortcut otherwise.
@Composable
fun VoiceSlotRow(ui: SlotUi, clip: VoiceClip?, playing: Boolean, onRow: () -> Unit, onPlayToggle: () -> Unit) {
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
                    .clickable(onClick = onPlayToggle),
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
fun PrefToggleRow(title: String, sub: String, on: Boolean, onToggle: () -> Unit, margin: Boolean = true) {
    val c = LocalWelroVelColors.current
    // When margin is set, the outer 6dp padding is added before the inner horizontal and vertical
    // padding.
    Row(Modifier.fillMaxWidth().then(if (margin) Modifier.padding(6.dp) else Modifier).padding(horizontal = 12.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) { Text(title, fontSize = 12.sp, fontWeight = FontWeight.SemiBold); Text(sub, color = c.muted, fontSize = 10.sp) }
        Switch(on, { onToggle() })
    }
}

@Composable
fun VoiceRecordScreen(slot: VoiceSlot, settings: AppSettings, onBack: () -> Unit) {
    val context = LocalContext.current
    val colors = LocalWelroVelColors.current
    val ui = slotUi.getValue(slot)
    val repository = remember { VoiceRepository(context) }
    val clips by repository.clips.collectAsStateWithLifecycle(initialValue = emptyMap())
    val clip = clips[slot]
    val scope = rememberCoroutineScope()
    val recorder = remember { VoiceRecorder(context) }
    val scriptIndex = remember { mutableIntStateOf(0) }
    val isRecordingState = remember { mutableStateOf(false) }
    var isRecording by isRecordingState
    val elapsedMsState = remember { mutableIntStateOf(0) }
    var elapsedMs by elapsedMsState
    val pendingFileState = remember { mutableStateOf<File?>(null) }
    var pendingFile by pendingFileState
    val pendingDurationMsState = remember { mutableIntStateOf(0) }
    var pendingDurationMs by pendingDurationMsState
    var permissionDenied by remember { mutableStateOf(false) }
    val amplitudes = remember { mutableStateListOf<Int>() }
    val playingKey by VoicePlayer.playingKey.collectAsStateWithLifecycle()

    val micGrantedState = remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED,
        )
    }
    var micGranted by micGrantedState
    val lifecycleOwner = LocalLifecycleOwner.current
    // Rechecks the microphone permission on every resume, because the user may grant or revoke it
    // in system settings and then return to this screen.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                micGranted = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
                    PackageManager.PERMISSION_GRANTED
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        VoiceLifecycleDisposable(lifecycleOwner, observer)
    }

    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        micGranted = granted
        // After a denial the prompt switches to showing the settings route, because the system
        // dialog may not appear again.
        permissionDenied = !granted
    }

    // Polls the recorder while recording and stops automatically at 30 seconds
    LaunchedEffect(isRecording) {
        // This effect restarts whenever isRecording flips, so a false value only ends the previous
        // run.
        if (!isRecording) return@LaunchedEffect
        while (isRecording) {
            elapsedMs = recorder.elapsedMs()
            amplitudes.add(recorder.amplitude())
            // Keeps only the newest 40 samples. At one sample per 80 ms, the waveform shows about
            // 3.2 seconds (40 × 80 ms).
            if (amplitudes.size > 40) amplitudes.removeAt(0)
            // The 30 000 ms cap must match the "/ 00:30" label in durationText.
            if (elapsedMs >= VOICE_MAX_DURATION_MS) {
                stopRecording(recorder, slot, context, isRecordingState, pendingFileState, pendingDurationMsState)
                // stopRecording sets isRecording to false, but the loop must still break here so
                // it cannot poll a stopped recorder before the effect restarts.
                break
            }
            delay(80)
        }
    }

    // When the saved clip changes after a save or delete, any leftover draft is thrown away. On
    // first composition pendingFile is null, so nothing is deleted.
    LaunchedEffect(clip?.recordedAt) {
        pendingFile?.let { stale -> runCatching { stale.delete() } }
        pendingFile = null
        pendingDurationMs = 0
    }

    AppPage(title = I18n.t("录制「{0}」提醒", ui.title), onBack = onBack) {
        Spacer(Modifier.height(10.dp))

        // Slot header card
        AppCard(padding = 14.dp) {
            SlotHeader(ui, colors, scriptIndex)
        }
        Spacer(Modifier.height(14.dp))

        // Permission prompt
        if (!micGranted) {
            AppCard(padding = 14.dp) {
                PermissionPrompt(
                    colors = colors,
                    launcher = permissionLauncher,
                    context = context,
                    showSettings = permissionDenied,
                )
            }
            Spacer(Modifier.height(14.dp))
        }

        // Waveform area
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(96.dp)
                .clip(RoundedCornerShape(18.dp))
                .background(colors.primary.copy(alpha = 0.06f)),
            contentAlignment = Alignment.Center,
        ) {
            // Branch order matters. A live recording wins over a draft, and a draft wins over the
            // saved clip.
            when {
                isRecording -> Waveform(samples = amplitudes.toList(), color = colors.primary)
                pendingFile != null -> Text(
                    I18n.t("录好了，试听一下"),
                    color = colors.primary,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                clip != null -> Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Rounded.GraphicEq, contentDescription = null, modifier = Modifier.size(18.dp), tint = colors.primary)
                    Spacer(Modifier.width(7.dp))
                    Text(
                        I18n.t("已录制 {0}", formatSeconds(clip.seconds)),
                        color = colors.primary,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                else -> Text(I18n.t("还没有录音，录一段吧"), color = colors.muted, fontSize = 12.sp)
            }
        }
        Spacer(Modifier.height(10.dp))
        val durationText = when {
            isRecording -> "${formatMs(elapsedMs)} / 00:30"
            pendingFile != null -> I18n.t("时长 {0}", formatMs(pendingDurationMs))
            else -> I18n.t("建议 5–15 秒，最多 30 秒")
        }
        Text(durationText, modifier = Modifier.fillMaxWidth(), color = if (isRecording) colors.danger else colors.muted, fontSize = 11.sp, textAlign = TextAlign.Center)

        Spacer(Modifier.height(12.dp))

        // Record button
        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            Box(
                modifier = Modifier
                    .size(76.dp)
                    .clip(CircleShape)
                    .background(if (isRecording) colors.danger else colors.primary)
                    .clickable {
                        if (isRecording) {
                            stopRecording(recorder, slot, context, isRecordingState, pendingFileState, pendingDurationMsState)
                        } else {
                            startRecording(permissionLauncher, recorder, slot, context, amplitudes, micGrantedState, pendingFileState, pendingDurationMsState, elapsedMsState, isRecordingState)
                        }
                    },
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    if (isRecording) Icons.Rounded.Stop else Icons.Rounded.Mic,
                    contentDescription = if (isRecording) I18n.t("结束录音") else I18n.t("开始录音"),
                    modifier = Modifier.size(32.dp),
                    tint = Color.White,
                )
            }
        }
        Spacer(Modifier.height(8.dp))
        Text(
            when {
                isRecording -> I18n.t("再点一下结束")
                pendingFile != null -> I18n.t("满意就保存，不满意可以重录")
                else -> I18n.t("点一下开始录音")
            },
            modifier = Modifier.fillMaxWidth(),
            color = colors.muted,
            fontSize = 10.5.sp,
            textAlign = TextAlign.Center,
        )

        Spacer(Modifier.height(14.dp))

        // Actions: preview/re-record and save/delete
        if (pendingFile != null) {
            Row(horizontalArrangement = Arrangement.spacedBy(9.dp), verticalAlignment = Alignment.Top) {
                // The "preview" key marks playback of the unsaved draft, while slot.key marks the
                // saved clip, so each button only reacts to its own playback.
                SecondaryButton(
                    text = if (playingKey == "preview") I18n.t("停止试听") else I18n.t("试听"),
                    onClick = {
                        val file = pendingFile ?: return@SecondaryButton
                        if (playingKey == "preview") {
                            VoicePlayer.stop()
                        } else {
                            VoicePlayer.playFile(context, file, "preview", settings.voicePlayWhenSilent)
                        }
                    },
                    modifier = Modifier.weight(1f),
                )
                // Playback is stopped and the old draft deleted before a new recording reuses the
                // same draft key.
                SecondaryButton(
                    text = I18n.t("重录"),
                    onClick = {
                        VoicePlayer.stop()
                        pendingFile?.let { stale -> runCatching { stale.delete() } }
                        pendingFile = null
                        startRecording(permissionLauncher, recorder, slot, context, amplitudes, micGrantedState, pendingFileState, pendingDurationMsState, elapsedMsState, isRecordingState)
                    },
                    modifier = Modifier.weight(1f),
                )
            }
            Spacer(Modifier.height(9.dp))
            // 3000 ms is the minimum length for saving, and the save button below uses the same
            // threshold. Durations are the recorder's elapsed milliseconds, so 2 999 ms is refused.
            if (pendingDurationMs < VOICE_MIN_DURATION_MS) {
                Text(
                    I18n.t("太短啦，至少要说 3 秒。"),
                    modifier = Modifier.fillMaxWidth(),
                    color = colors.warning,
                    fontSize = 10.sp,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(6.dp))
            }
            PrimaryButton(
                text = I18n.t("保存这段录音"),
                onClick = {
                    val file = pendingFile ?: return@PrimaryButton
                    val durationMs = pendingDurationMs
                    scope.launch {
                        // On success the draft is cleared before leaving the screen. On failure
                        // the draft file is kept for a retry.
                        VoiceSaveJob(slot, durationMs, repository, file, context, onBack, pendingFileState)()
                    }
                },
                enabled = pendingDurationMs >= VOICE_MIN_DURATION_MS,
            )
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(9.dp), verticalAlignment = Alignment.Top) {
                SecondaryButton(
                    text = if (playingKey == slot.key) I18n.t("停止试听") else I18n.t("试听"),
                    onClick = {
                        if (playingKey == slot.key) {
                            VoicePlayer.stop()
                        } else {
                            VoicePlayer.playSlot(context, slot, settings.voicePlayWhenSilent)
                        }
                    },
                    modifier = Modifier.weight(1f),
                    enabled = clip != null,
                )
                SecondaryButton(
                    text = if (clip != null) I18n.t("重录") else I18n.t("开始录音"),
                    onClick = {
                        startRecording(permissionLauncher, recorder, slot, context, amplitudes, micGrantedState, pendingFileState, pendingDurationMsState, elapsedMsState, isRecordingState)
                    },
                    modifier = Modifier.weight(1f),
                )
            }
            if (clip != null) {
                Spacer(Modifier.height(9.dp))
                TextButton(
                    onClick = { scope.launch { VoiceDeleteJob(repository, slot, context)() } },
                    modifier = Modifier.fillMaxWidth(),
                ) { VoiceDeleteLabel(colors) }
            }
        }

        Spacer(Modifier.height(14.dp))
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top) {
            Icon(Icons.Rounded.Lock, contentDescription = null, modifier = Modifier.size(12.dp), tint = colors.muted)
            Spacer(Modifier.width(5.dp))
            Text(I18n.t("录音只保存在这台设备上，不会上传"), color = colors.muted, fontSize = 9.5.sp)
        }

        Spacer(Modifier.height(24.dp))
    }

    // Discard an unfinished recording and stop playback on disposal
    DisposableEffect(Unit) {
        // The recorder is created once per screen with remember, so it is discarded only when the
        // screen leaves composition.
        VoiceRecorderDisposable(recorder)
    }
}

private fun startRecording(
    launcher: ManagedActivityResultLauncher<String, Boolean>,
    recorder: VoiceRecorder,
    slot: VoiceSlot,
    context: Context,
    samples: SnapshotStateList<Int>,
    permissionGranted: MutableState<Boolean>,
    recordFile: MutableState<File?>,
    recordedMs: MutableIntState,
    elapsedMs: MutableIntState,
    isRecording: MutableState<Boolean>,
) {
    // Playback stops even when the call then returns early to ask for permission.
    VoicePlayer.stop()
    if (!permissionGranted.value) {
        // A missing permission only launches the request and does not start recording, so
        // recording needs another call once the permission is granted.
        launcher.launch(Manifest.permission.RECORD_AUDIO)
        return
    }
    // If the recorder fails to start, the previous file, duration and samples are left untouched,
    // because all state is reset only after a successful start.
    if (!recorder.start(slot)) {
        toast(context, I18n.t("麦克风正被占用，请关闭其他录音应用后重试"))
        return
    }
    samples.clear()
    // Deletion failures are swallowed so that a leftover file cannot block a new recording.
    recordFile.value?.let { runCatching { it.delete() } }
    recordFile.value = null
    recordedMs.intValue = 0
    elapsedMs.intValue = 0
    isRecording.value = true
    Analytics.log("voice_record_start", mapOf("slot" to slot.key))
}

private fun stopRecording(
    recorder: VoiceRecorder,
    slot: VoiceSlot,
    context: Context,
    isRecording: MutableState<Boolean>,
    recordFile: MutableState<File?>,
    recordedMs: MutableIntState,
) {
    val result = recorder.stop()
    // Recording ends before the result is checked, so the UI leaves the recording state even when
    // stopping fails.
    isRecording.value = false
    if (result == null) {
        toast(context, I18n.t("录音失败，请重试"))
        return
    }
    recordFile.value = result.file
    recordedMs.intValue = result.durationMs
    Analytics.log("voice_record_stop", mapOf("slot" to slot.key, "duration_ms" to result.durationMs))
}

@Composable
private fun Waveform(samples: List<Int>, color: Color) {
    // Clamped to at least 1 so the division below never divides by zero, including when the list
    // is empty.
    val peak = (samples.maxOrNull() ?: 1).coerceAtLeast(1)
    val infinite = rememberInfiniteTransition(label = "wave")
    val pulse by infinite.animateFloat(
        initialValue = 0.75f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(520, easing = LinearEasing), RepeatMode.Reverse),
        label = "pulse"
    )
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 18.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        // Shows at most the newest 28 samples, and 28 flat placeholder bars when there are none.
        val bars = if (samples.isEmpty()) List(28) { 0 } else samples.takeLast(28)
        bars.forEach { sample ->
            val height = (sample.toFloat() / peak).coerceIn(0.12f, 1f)
            Box(
                Modifier
                    .weight(1f)
                    .height((8 + 56 * height * pulse).dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(color.copy(alpha = 0.72f))
            )
        }
    }
}

private fun formatSeconds(seconds: Int) = String.format("0:%02d", seconds.coerceAtLeast(0))

private fun formatMs(ms: Int): String {
    // Rounds to the nearest second and clamps to 0..30, so 1499 gives "00:01" and 45000 gives
    // "00:30".
    val sec = (ms / 1000f).roundToInt().coerceAtLeast(0).coerceAtMost(30)
    return String.format("00:%02d", sec)
}

internal fun toast(context: Context, msg: String) {
    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
}
