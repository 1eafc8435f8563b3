/*
 * Lays out the security section of a settings column as three rows: PIN change, a biometric toggle
 * and recovery-code regeneration. The PIN and biometric rows pass their clicks straight to the
 * caller's callbacks. The recovery-code row only sets the shared showRegenerateDialog state to
 * true, and the code that reads that state shows the dialog.
 */
package com.welrovel.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Fingerprint
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.VpnKey
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.welrovel.app.data.AppSettings
import com.welrovel.app.i18n.I18n
import com.welrovel.app.ui.components.SettingRow
import com.welrovel.app.ui.components.ToggleRow

internal class SecurityRows(
    private val onPinChange: () -> Unit,
    private val biometricAvailable: Boolean,
    private val settings: AppSettings,
    private val onBiometric: (Boolean) -> Unit,
    private val showRegenerateDialog: MutableState<Boolean>,
) {
    @Composable
    fun ColumnScope.Content() {
        SettingRow(Icons.Rounded.Lock, I18n.t("修改家长 PIN"), I18n.t("6 位数字，修改后立即生效"), onClick = onPinChange)
        // The subtitle checks availability first, so missing hardware overrides the stored flag.
        // The toggle shows on only when both are true, and it is disabled without hardware.
        ToggleRow(Icons.Rounded.Fingerprint, I18n.t("生物识别"), when {
            !biometricAvailable -> I18n.t("设备不支持或未录入指纹")
            settings.biometricEnabled -> I18n.t("解锁时可用指纹 / 面容，失败可回退 PIN")
            else -> I18n.t("已关闭，只能输入 PIN")
        }, settings.biometricEnabled && biometricAvailable, biometricAvailable, onBiometric)
        SettingRow(Icons.Rounded.VpnKey, I18n.t("重新生成恢复码"), I18n.t("忘记 PIN 时用来重置，不能解除管控"), onClick = remember { { showRegenerateDialog.value = true } })
    }
}
