/*
 * Renders the vendor card: the vendor name in bold, then the background whitelist steps numbered
 * from one, then an optional note in smaller muted text.
 */
package com.welrovel.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welrovel.app.platform.PlatformGuideStep
import com.welrovel.app.ui.theme.WelroVelColors

/** 厂商卡：展示厂商名、后台白名单设置步骤和补充说明。 */
internal class ProtectionVendorGuide(
    private val colors: WelroVelColors,
    private val vendorName: String,
    private val guideSteps: List<PlatformGuideStep>,
    private val guideNote: String?,
) {
    @Composable
    fun ColumnScope.Content() {
        Text(
            text = vendorName,
            color = colors.onSurface,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(6.dp))
        // forEachIndexed gives zero-based indices, so i + 1 numbers the steps for display; the
        // third step (i = 2) shows as 3. An empty list renders only the name and its spacer.
        guideSteps.forEachIndexed { i, step ->
            GuideStepRow(i + 1, step.title, step.detail)
        }
        // A null note skips both the spacer and the text, so no extra gap is left under the last
        // step.
        if (guideNote != null) {
            Spacer(Modifier.height(6.dp))
            Text(
                text = guideNote,
                color = colors.muted,
                fontSize = 9.5.sp,
                lineHeight = 14.sp,
            )
        }
    }
}
