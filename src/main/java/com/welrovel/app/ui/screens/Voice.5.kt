package com.welrovel.app.ui.screens

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.welrovel.app.analytics.Analytics
import com.welrovel.app.audio.VoicePlayer
import com.welrovel.app.data.VoiceSlot
import com.welrovel.app.i18n.I18n
import java.io.File
import kotlin.math.roundToInt

// Refreshes the microphone permission state each time the screen resumes.
private fun observeRecordPermission(owner: LifecycleOwner, context: Context, state: MutableState<Boolean>, scope: DisposableEffectScope): DisposableEffectResult {
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_RESUME) {
            val granted = androidx.core.content.ContextCompat.checkSelfPermission(
                context,
                android.Manifest.permission.RECORD_AUDIO
            ) == PackageManager.PERMISSION_GRANTED
            state.value = granted
        }
    }
    // Adding the observer to an already resumed owner still delivers ON_RESUME, so the state is
    // checked immediately.
    owner.lifecycle.addObserver(observer)
    return scope.onDispose { owner.lifecycle.removeObserver(observer) }
}

private fun startRecording(
    launcher: ManagedActivityResultLauncher<String, Boolean>,
    recorder: com.welrovel.app.audio.VoiceRecorder,
    slot: VoiceSlot,
    context: Context,
    samples: SnapshotStateList<Int>,
    permissionGranted: MutableState<Boolean>,
    recordFile: MutableState<File?>,
    recordedMs: MutableIntState,
    elapsedSec: MutableIntState,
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
    elapsedSec.intValue = 0
    isRecording.value = true
    Analytics.log("voice_record_start", mapOf("slot" to slot.key))
}

private fun stopRecording(
    recorder: com.welrovel.app.audio.VoiceRecorder,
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

private fun toast(context: Context, msg: String) {
    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
}
