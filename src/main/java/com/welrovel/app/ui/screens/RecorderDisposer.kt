/*
 * Lets a DisposableEffect discard the recorder's current recording when the effect is disposed.
 */
package com.welrovel.app.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import com.welrovel.app.audio.VoiceRecorder

class RecorderDisposer(private val recorder: VoiceRecorder) : DisposableEffectResult {
    override fun dispose() {
        recorder.discard()
    }
}
