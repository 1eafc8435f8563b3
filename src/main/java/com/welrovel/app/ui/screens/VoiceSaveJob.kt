/*
 * Saves a recorded file into a slot as a suspend job, logging an attempt event and then a success
 * or fail event tagged with the slot key. On success it clears the caller's pending-file state and
 * navigates back. On failure the state is kept and a retry toast is shown, so the same file can be
 * saved again.
 */
package com.welrovel.app.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.welrovel.app.analytics.Analytics
import com.welrovel.app.audio.VoicePlayer
import com.welrovel.app.data.VoiceRepository
import com.welrovel.app.data.VoiceSlot
import com.welrovel.app.i18n.I18n
import java.io.File

// 保存录音到槽位：成功后清空待保存文件并返回上一屏。
internal class VoiceSaveJob(
    private val slot: VoiceSlot,
    private val durationMs: Int,
    private val repository: VoiceRepository,
    private val file: File,
    private val context: Context,
    private val onBack: () -> Unit,
    private val pendingFile: MutableState<File?>,
) {
    suspend operator fun invoke() {
        VoicePlayer.stop()
        Analytics.log("voice_send_attempt", mapOf("slot" to slot.key, "duration_ms" to durationMs))
        // The repository's Boolean result picks the branch; only the attempt event carries the
        // duration.
        if (repository.save(slot, file, durationMs)) {
            Analytics.log("voice_send_success", mapOf("slot" to slot.key))
            // The file is cleared before onBack, so the screen no longer holds it once it closes.
            pendingFile.value = null
            toast(context, I18n.t("已保存，到点会自动播放"))
            onBack()
        } else {
            Analytics.log("voice_send_fail", mapOf("slot" to slot.key))
            toast(context, I18n.t("保存失败，请重试"))
        }
    }
}
