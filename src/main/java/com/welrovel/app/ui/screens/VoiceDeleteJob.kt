/*
 * Deletes a slot's recording as a suspend job: shared playback stops first, then the repository
 * deletes the slot, then a toast says the default prompt sound now applies.
 */
package com.welrovel.app.ui.screens

import android.content.Context
import com.welrovel.app.audio.VoicePlayer
import com.welrovel.app.data.VoiceRepository
import com.welrovel.app.data.VoiceSlot
import com.welrovel.app.i18n.I18n

// 停掉当前播放后删除该槽位的录音。
internal class VoiceDeleteJob(
    private val repository: VoiceRepository,
    private val slot: VoiceSlot,
    private val context: Context,
) {
    suspend operator fun invoke() {
        VoicePlayer.stop()
        repository.delete(slot)
        toast(context, I18n.t("已删除，改用默认提示音"))
    }
}
