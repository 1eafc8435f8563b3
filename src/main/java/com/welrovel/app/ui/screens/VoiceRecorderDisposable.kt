/*
 * Cleanup for the recording screen: when the effect is disposed, an unfinished recording is thrown
 * away rather than kept, and shared playback is stopped.
 */
package com.welrovel.app.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import com.welrovel.app.audio.VoicePlayer
import com.welrovel.app.audio.VoiceRecorder

// 离开录音页时丢弃未完成的录音并停止播放。
class VoiceRecorderDisposable(
    private val recorder: VoiceRecorder,
) : DisposableEffectResult {
    override fun dispose() {
        // Only a recording still in progress is discarded; playback stops in every case.
        if (recorder.isRecording) recorder.discard()
        VoicePlayer.stop()
    }
}
