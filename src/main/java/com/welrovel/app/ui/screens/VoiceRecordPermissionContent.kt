/*
 * Shows the microphone permission prompt: a heading, a note that recording is optional, and a row
 * of buttons. The grant button hands RECORD_AUDIO to the caller's launcher, and its Boolean result
 * goes to the callback where the launcher was created. A second button, shown only when
 * showSettings is true, opens this app's system details page so the user can grant the permission
 * there.
 */
package com.welrovel.app.ui.screens

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welrovel.app.i18n.I18n
import com.welrovel.app.ui.theme.WelroVelColors

// 权限提示内容：申请麦克风权限，被拒后可跳转到应用设置页。
@Composable
internal fun ColumnScope.PermissionPrompt(
    colors: WelroVelColors,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
    context: Context,
    showSettings: Boolean,
) {
    Text(I18n.t("需要麦克风权限"), fontSize = 13.sp, fontWeight = FontWeight.Bold)
    Spacer(Modifier.height(4.dp))
    Text(I18n.t("录完会立即生效。不授权也能继续用默认提示音。"), fontSize = 11.sp, color = colors.muted)
    Spacer(Modifier.height(8.dp))
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        // Each tap sends a new request; nothing here reads the result.
        TextButton(onClick = { launcher.launch(Manifest.permission.RECORD_AUDIO) }) {
            VoiceRecordGrantButtonLabel(colors)
        }
        // This function only reads showSettings; the screen sets it after a denial.
        if (showSettings) {
            TextButton(onClick = { openAppSettings(context) }) {
                VoiceRecordSettingsButtonLabel(colors)
            }
        }
    }
}

private fun openAppSettings(context: Context) {
    // runCatching drops any exception from startActivity, such as no activity handling the intent,
    // so a failed tap does nothing.
    runCatching {
        // The package: URI aims the details page at this app's own package name.
        context.startActivity(Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}")))
    }
}
