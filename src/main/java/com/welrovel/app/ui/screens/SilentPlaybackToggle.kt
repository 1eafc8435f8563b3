/*
 * Toggle row for playing voice clips while the device is silent, showing
 * settings.voicePlayWhenSilent as its state.
 */
package com.welrovel.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.GraphicEq
import androidx.compose.runtime.Composable
import com.welrovel.app.data.AppSettings
import com.welrovel.app.i18n.I18n
import com.welrovel.app.ui.components.ToggleRow

@Composable
fun ColumnScope.SilentPlaybackToggle(settings: AppSettings, onPlayWhenSilent: (Boolean) -> Unit) {
    // ToggleRow only reports the new value through onPlayWhenSilent, so the caller must save it
    // for checked to change.
    ToggleRow(
        icon = Icons.Rounded.GraphicEq,
        title = I18n.t("静音时也播放"),
        description = I18n.t("用闹钟音量播放，请确认闹钟音量不为 0"),
        checked = settings.voicePlayWhenSilent,
        onCheckedChange = onPlayWhenSilent,
    )
}
