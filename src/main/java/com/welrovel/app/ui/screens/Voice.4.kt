package com.welrovel.app.ui.screens

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.GraphicEq
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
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
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.welrovel.app.audio.VoicePlayer
import com.welrovel.app.audio.VoiceRecorder
import com.welrovel.app.data.AppSettings
import com.welrovel.app.data.VoiceRepository
import com.welrovel.app.data.VoiceSlot
import com.welrovel.app.i18n.I18n
import com.welrovel.app.ui.components.AppCard
import com.welrovel.app.ui.components.AppPage
import com.welrovel.app.ui.components.PrimaryButton
import com.welrovel.app.ui.components.SecondaryButton
import com.welrovel.app.ui.theme.LocalWelroVelColors
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.io.File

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
    var scriptIndex by remember { mutableIntStateOf(0) }
    var isRecording by remember { mutableStateOf(false) }
    var elapsedMs by remember { mutableIntStateOf(0) }
    var pendingFile by remember { mutableStateOf<File?>(null) }
    var pendingDurationMs by remember { mutableIntStateOf(0) }
    var permissionDenied by remember { mutableStateOf(false) }
    val amplitudes = remember { mutableStateListOf<Int>() }
    val playingKey by VoicePlayer.playingKey.collectAsStateWithLifecycle()

    var micGranted by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED,
        )
    }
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
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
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
            if (elapsedMs >= 30_000) {
                stopRecording(recorder, slot, context, { isRecording = it }, { pendingFile = it }, { pendingDurationMs = it })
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
                            stopRecording(recorder, slot, context, { isRecording = it }, { pendingFile = it }, { pendingDurationMs = it })
                        } else {
                            startRecording(permissionLauncher, recorder, slot, context, amplitudes, { micGranted = it }, { isRecording = it }, { pendingFile = it }, { pendingDurationMs = it }, { elapsedMs = it })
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
                        startRecording(permissionLauncher, recorder, slot, context, amplitudes, { micGranted = it }, { isRecording = it }, { pendingFile = it }, { pendingDurationMs = it }, { elapsedMs = it })
                    },
                    modifier = Modifier.weight(1f),
                )
            }
            Spacer(Modifier.height(9.dp))
            // 3000 ms is the minimum length for saving, and the save button below uses the same
            // threshold. Durations come from whole seconds, so a reported 3 s (3000 ms) passes.
            if (pendingDurationMs < 3000) {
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
                        val saved = repository.saveReminderVoice(slot, file, durationMs)
                        // On success the draft is cleared before leaving the screen. On failure
                        // the draft file is deleted.
                        if (saved) {
                            pendingFile = null
                            onBack()
                        } else {
                            file.delete()
                        }
                    }
                },
                enabled = pendingDurationMs >= 3000,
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
                        startRecording(permissionLauncher, recorder, slot, context, amplitudes, { micGranted = it }, { isRecording = it }, { pendingFile = it }, { pendingDurationMs = it }, { elapsedMs = it })
                    },
                    modifier = Modifier.weight(1f),
                )
            }
            if (clip != null) {
                Spacer(Modifier.height(9.dp))
                TextButton(
                    onClick = { scope.launch { repository.removeVoice(slot) } },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(I18n.t("删除")) }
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

    // Release recorder on disposal
    DisposableEffect(Unit) {
        // The recorder is created once per screen with remember, so it is released only when the
        // screen leaves composition.
        onDispose { recorder.release() }
    }
}

/**
 * Lint cannot see the runtime RECORD_AUDIO check below, so its missing-permission warning is
 * suppressed.
 */
@SuppressLint("MissingPermission")
private fun startRecording(
    permissionLauncher: androidx.activity.result.ActivityResultLauncher<String>,
    recorder: VoiceRecorder,
    slot: VoiceSlot,
    context: android.content.Context,
    amplitudes: SnapshotStateList<Int>,
    setMicGranted: (Boolean) -> Unit,
    setRecording: (Boolean) -> Unit,
    setPendingFile: (File?) -> Unit,
    setPendingDuration: (Int) -> Unit,
    setElapsed: (Int) -> Unit,
) {
    val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
        PackageManager.PERMISSION_GRANTED
    // Without the permission, only the request is launched and no state changes. The user must tap
    // again after granting it.
    if (!granted) {
        setMicGranted(false)
        permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
        return
    }
    // Clears draft state and the waveform so a new take never shows the previous length or
    // samples.
    setPendingFile(null)
    setPendingDuration(0)
    setElapsed(0)
    setMicGranted(true)
    amplitudes.clear()
    // Set before starting so the UI switches to recording. If start throws, it is set back to
    // false, which ends the polling loop.
    setRecording(true)
    // Stops any preview or saved-clip playback before the microphone opens.
    VoicePlayer.stop()
    // The "draft_" key must match the one in stopRecording, or stop will not find this take.
    runCatching { recorder.start(cacheDir = context.cacheDir, key = "draft_${slot.key}", amplitudes = amplitudes) }
        .onFailure {
            setRecording(false)
        }
}

private fun stopRecording(
    recorder: VoiceRecorder,
    slot: VoiceSlot,
    context: android.content.Context,
    setRecording: (Boolean) -> Unit,
    setPendingFile: (File?) -> Unit,
    setPendingDuration: (Int) -> Unit,
) {
    // Cleared first, so the UI leaves recording mode even if recorder.stop throws.
    setRecording(false)
    val result = runCatching { recorder.stop(cacheDir = context.cacheDir, key = "draft_${slot.key}") }.getOrNull()
    if (result != null) {
        setPendingFile(result.file)
        // Converts whole seconds to milliseconds, e.g. 12 s becomes 12 000 ms.
        setPendingDuration(result.seconds * 1000)
    } else {
        // A failed stop sets no pending file, so the screen falls back to the saved-clip or empty
        // state.
        setPendingDuration(0)
    }
}
