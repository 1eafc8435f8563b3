/*
 * Confirm button for deleting all recordings: it clears the dialog flag first, then clears the
 * repository and stops playback in a coroutine.
 */
package com.welrovel.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.welrovel.app.audio.VoicePlayer
import com.welrovel.app.data.VoiceRepository
import com.welrovel.app.i18n.I18n
import com.welrovel.app.ui.theme.WelroVelColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun DeleteAllButton(
    scope: CoroutineScope,
    repository: VoiceRepository,
    showDeleteAll: MutableState<Boolean>,
    colors: WelroVelColors,
) {
    TextButton(
        onClick = {
            showDeleteAll.value = false
            scope.launch {
                // Deletion comes before stopping playback, so stop is reached only after deleteAll
                // returns without throwing.
                repository.deleteAll()
                VoicePlayer.stop()
            }
        },
    ) { Text(I18n.t("删除"), color = colors.danger) }
}
