/*
 * Renders one row per VoiceSlot entry, in enum order, with a divider between rows. Each row reads
 * its clip and playing state from the given State objects and opens the slot on tap. Its play
 * control goes to togglePlayback, which stops or starts VoicePlayer.
 */
package com.welrovel.app.ui.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.welrovel.app.audio.VoicePlayer
import com.welrovel.app.data.AppSettings
import com.welrovel.app.data.VoiceClip
import com.welrovel.app.data.VoiceSlot
import com.welrovel.app.i18n.I18n
import com.welrovel.app.ui.theme.WelroVelColors

@Composable
fun ColumnScope.SlotListContent(
    onOpenSlot: (VoiceSlot) -> Unit,
    playingKey: State<String?>,
    context: Context,
    settings: AppSettings,
    colors: WelroVelColors,
    clips: State<Map<VoiceSlot, VoiceClip>>,
) {
    // A slot with no entry in clips gets a null clip but still gets a row.
    VoiceSlot.entries.forEachIndexed { index, slot ->
        val clip = clips.value[slot]
        VoiceSlotRow(
            ui = slotUi.getValue(slot),
            clip = clip,
            playing = playingKey.value == slot.key,
            onRow = { onOpenSlot(slot) },
            onPlayToggle = { togglePlayback(slot, context, settings, playingKey) },
        )
        // With three slots, dividers follow indices 0 and 1, never the last row.
        if (index != VoiceSlot.entries.lastIndex) {
            Box(Modifier.fillMaxWidth().height(1.dp).padding(horizontal = 12.dp).background(colors.line))
        }
    }
}

private fun togglePlayback(
    slot: VoiceSlot,
    context: Context,
    settings: AppSettings,
    playingKey: State<String?>,
) {
    // A false return from playSlot counts as no recording, so a toast asks the user to record one.
    if (playingKey.value == slot.key) {
        VoicePlayer.stop()
    } else if (!VoicePlayer.playSlot(context, slot, settings.voicePlayWhenSilent)) {
        toast(context, I18n.t("还没有录音，点右侧录一段"))
    }
}
