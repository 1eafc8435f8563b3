/*
 * Shows the onboarding welcome page in a full-screen column: a brand mark, a headline and a
 * privacy note, with one button that hands control to onNext.
 */
package com.welrovel.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.welrovel.app.i18n.I18n
import com.welrovel.app.ui.components.BrandMark
import com.welrovel.app.ui.components.PrimaryButton
import com.welrovel.app.ui.theme.LocalWelroVelColors

/** First page of onboarding; its only way on is the PIN setup. */
@Composable
fun WelcomeScreen(onNext: () -> Unit) {
    val colors = LocalWelroVelColors.current
    // Status and navigation bar padding keep the content clear of the system bars before the 24dp
    // and 32dp page margins apply.
    Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().padding(horizontal = 24.dp, vertical = 32.dp)) {
        Spacer(Modifier.height(24.dp))
        BrandMark(56.dp)
        Spacer(Modifier.height(12.dp))
        Text(I18n.t("时间约定 · 家长时长管控"), color = colors.muted, style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(24.dp))
        Text(I18n.t("说好的时间，\n一起守住"), style = MaterialTheme.typography.headlineLarge)
        Spacer(Modifier.height(10.dp))
        Text(I18n.t("全程不需要电脑，大约 2 分钟"), color = colors.muted, style = MaterialTheme.typography.bodyMedium)
        // This weighted spacer takes all leftover height, so the privacy note and the start button
        // sit at the bottom of the screen whatever its size.
        Spacer(Modifier.weight(1f))
        Text(I18n.t("不上传数据，录音和使用记录只留在这台设备。"), color = colors.muted, style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(14.dp))
        // The button does nothing itself; whatever onNext does decides where onboarding goes next.
        PrimaryButton(I18n.t("开始设置"), onNext)
    }
}
