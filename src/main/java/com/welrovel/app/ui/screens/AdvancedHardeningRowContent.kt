/*
 * Builds the settings entry row for hardening mode. The activation flag and click callback are
 * fixed when the object is constructed, so the subtitle shows whatever state was passed in then.
 */
package com.welrovel.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Security
import androidx.compose.runtime.Composable

import com.welrovel.app.i18n.I18n
import com.welrovel.app.ui.components.SettingRow

/** 高级设置中加固模式入口行 */
internal class AdvancedHardeningRowContent(
    private val hardeningActive: Boolean,
    private val onHardening: () -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: ColumnScope,
    ) {
        // The subtitle depends on hardeningActive: true shows the active Device Owner text and
        // false shows the optional text. Tapping the row calls onHardening.
        SettingRow(
            icon = Icons.Rounded.Security,
            title = I18n.t("加固模式"),
            subtitle = if (hardeningActive) I18n.t("已激活 · Device Owner") else I18n.t("未激活 · 可选"),
            onClick = onHardening,
        )
    }
}
