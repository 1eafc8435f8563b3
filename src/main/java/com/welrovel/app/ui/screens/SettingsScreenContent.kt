/*
 * Draws the body of the settings screen as a run of labeled sections: theme, language, parental
 * security, privacy, anti-bypass and other links, ending with a danger-colored action. It holds no
 * state of its own. It reads the passed AppSettings to mark what is selected, and it reports every
 * choice either through the constructor callbacks or by setting the shared MutableState flags that
 * the caller watches to open dialogs. Security, anti-bypass and about rows are handed off to
 * SecurityRows, AntiBypassRows and AboutRows, which receive the same settings, launcher and flags.
 */
package com.welrovel.app.ui.screens

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welrovel.app.R
import com.welrovel.app.data.AppLanguage
import com.welrovel.app.data.AppSettings
import com.welrovel.app.data.ThemeMode
import com.welrovel.app.i18n.I18n
import com.welrovel.app.ui.components.AppCard
import com.welrovel.app.ui.components.SectionLabel
import com.welrovel.app.ui.components.ThemeOptionCard
import com.welrovel.app.ui.theme.WelroVelColors
import com.welrovel.app.util.LocaleHelper

/**
 * Bundles everything the settings body needs so the screen can build it once and invoke it inside
 * its column. The MutableState fields belong to the caller, and setting one to true here is how
 * this code asks for a dialog. notificationGranted is read here to show a warning and is also
 * passed on to AntiBypassRows and requestHiddenMode.
 */
internal class SettingsScreenContent(
    val settings: AppSettings,
    val colors: WelroVelColors,
    val onTheme: (ThemeMode) -> Unit,
    val context: Context,
    val onLanguage: (AppLanguage) -> Unit,
    val onPinChange: () -> Unit,
    val biometricAvailable: Boolean,
    val onBiometric: (Boolean) -> Unit,
    val showRegenerateDialog: MutableState<Boolean>,
    val notificationLauncher: ManagedActivityResultLauncher<String, Boolean>,
    val onHidden: (Boolean, (Boolean) -> Unit) -> Unit,
    val toast: (String) -> Unit,
    val onPermissions: () -> Unit,
    val notificationGranted: MutableState<Boolean>,
    val showHiddenDialog: MutableState<Boolean>,
    val showAboutDialog: MutableState<Boolean>,
    val showUnmanageDialog: MutableState<Boolean>
) {
    /**
     * Because this is an operator, an instance is called like a function with the enclosing
     * ColumnScope, and each child below is emitted in order into that column.
     */
    @Composable
    operator fun invoke(scope: ColumnScope) {
        Spacer(Modifier.height(6.dp))
            SectionLabel(I18n.t("外观"))
            // Both cards take weight 1f, so they split the row width evenly after the 9.dp gap. A
            // card counts as selected only when settings.themeMode matches it, so the highlight
            // moves once the caller supplies updated settings, not at the moment of the click.
            Row(horizontalArrangement = Arrangement.spacedBy(9.dp), verticalAlignment = Alignment.Top) {
                ThemeOptionCard(
                    I18n.t("iOS 简约"),
                    I18n.t("白底 · 分组卡 · 系统蓝"),
                    selected = settings.themeMode == ThemeMode.SIMPLE,
                    bg = Color(0xFFF2F2F7),
                    accent = Color(0xFF007AFF),
                    onClick = { onTheme(ThemeMode.SIMPLE) },
                    modifier = Modifier.weight(1f)
                )
                ThemeOptionCard(
                    I18n.t("糖果渐变"),
                    I18n.t("奶油白 · 糖果色 · 更活泼"),
                    selected = settings.themeMode == ThemeMode.CANDY,
                    bg = Color(0xFFFFD9E4),
                    accent = Color(0xFFFF5C8A),
                    onClick = { onTheme(ThemeMode.CANDY) },
                    modifier = Modifier.weight(1f)
                )
            }
            Spacer(Modifier.height(10.dp))
            // The kids theme gets a wider banner instead of a card. Clip comes before background
            // so the fill follows the 18.dp corners, and clickable sits before padding so taps on
            // the padded edge also select the theme. When KIDS is active, the border changes from
            // 1.dp pale pink to 2.dp in the theme's primary color.
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(18.dp))
                    .background(Color(0xFFFFEAF3))
                    .border(
                        if (settings.themeMode == ThemeMode.KIDS) 2.dp else 1.dp,
                        if (settings.themeMode == ThemeMode.KIDS) colors.primary else Color(0xFFF2C7D8),
                        RoundedCornerShape(18.dp)
                    )
                    .clickable { onTheme(ThemeMode.KIDS) }
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Image(
                    painter = painterResource(R.drawable.tp_kids_home_hero),
                    contentDescription = null,
                    modifier = Modifier.size(width = 100.dp, height = 82.dp),
                    contentScale = ContentScale.Fit
                )
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f)) {
                    Text(
                        I18n.t("童趣乐园"),
                        color = Color(0xFF71334D),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.ExtraBold
                    )
                    Text(I18n.t("云朵、小兔、沙漏 · 可爱陪伴"), color = Color(0xFF8C6279), fontSize = 10.sp)
                    Text(I18n.t("点击立即应用"), color = Color(0xFFE54D79), fontSize = 10.sp, fontWeight = FontWeight.Medium)
                }
                // The enabled badge appears only while KIDS is the active mode; the two cards
                // above show selection through their selected flag instead.
                if (settings.themeMode == ThemeMode.KIDS) {
                    Text(I18n.t("✓ 已启用"), color = colors.primary, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                }
            }
            Text(
                I18n.t("主题会应用到所有页面，包括孩子看到的首页和锁定页。"),
                color = colors.muted,
                fontSize = 10.sp,
                lineHeight = 15.sp,
                modifier = Modifier.padding(top = 6.dp, bottom = 6.dp)
            )

            // This header and the three language names below are fixed text that does not pass
            // through I18n.t, so they read the same whatever language is active.
            SectionLabel("语言 / Language")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each choice runs the same three steps in order: the language goes to
                // LocaleHelper.save, then to onLanguage, and only then is the activity recreated,
                // so both calls finish before the screen is rebuilt. If findActivity returns null,
                // nothing is recreated and only the first two steps take effect.
                LanguageChoice("跟随系统", settings.language == AppLanguage.SYSTEM, Modifier.weight(1f)) {
                    LocaleHelper.save(context, AppLanguage.SYSTEM)
                    onLanguage(AppLanguage.SYSTEM)
                    LocaleHelper.findActivity(context)?.recreate()
                }
                LanguageChoice("简体中文", settings.language == AppLanguage.ZH, Modifier.weight(1f)) {
                    LocaleHelper.save(context, AppLanguage.ZH)
                    onLanguage(AppLanguage.ZH)
                    LocaleHelper.findActivity(context)?.recreate()
                }
                LanguageChoice("English", settings.language == AppLanguage.EN, Modifier.weight(1f)) {
                    LocaleHelper.save(context, AppLanguage.EN)
                    onLanguage(AppLanguage.EN)
                    LocaleHelper.findActivity(context)?.recreate()
                }
            }
            Text(
                I18n.t("语言切换会立即重建页面并应用到全部界面。"),
                color = colors.muted,
                fontSize = 10.sp,
                lineHeight = 15.sp,
                modifier = Modifier.padding(top = 6.dp, bottom = 6.dp)
            )
            SectionLabel(I18n.t("家长与安全"))
            AppCard(padding = 4.dp) {
                // A new SecurityRows is built on every composition, and its Content is called with
                // that instance as receiver, so it sees the current settings and callbacks.
                with(SecurityRows(onPinChange, biometricAvailable, settings, onBiometric, showRegenerateDialog)) { Content() }
            }
            if ("YOUR_APP_KEY".isNotBlank()) {
                SectionLabel(I18n.t("隐私"))
                AppCard(padding = 4.dp) { AnalyticsToggleRow() }
            }
            SectionLabel(I18n.t("防绕过"))
            AppCard(padding = 4.dp) {
                AntiBypassRows(
                    settings,
                    notificationLauncher,
                    context,
                    onHidden,
                    toast,
                    onPermissions,
                    notificationGranted,
                    showHiddenDialog
                )
            }
            // The warning strip shows only while notificationGranted is false. Its button gives
            // requestHiddenMode the same launcher and flags that AntiBypassRows receives, so both
            // paths act on one shared state.
            if (!notificationGranted.value) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(top = 4.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(colors.warning.copy(alpha = 0.1f))
                        .padding(9.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(I18n.t("开启通知后才能隐藏图标，避免找不到入口。"), color = colors.warning, fontSize = 9.5.sp, modifier = Modifier.weight(1f))
                    TextButton(onClick = { requestHiddenMode(notificationLauncher, context, notificationGranted, showHiddenDialog) }) { EnableNotificationsLabel(colors) }
                }
            }
            Text(I18n.t("开启后桌面图标消失；可从通知栏或 设置 → 无障碍 → 时间约定 → 设置 进入。"), color = colors.muted, fontSize = 9.5.sp, lineHeight = 14.sp, modifier = Modifier.padding(top = 6.dp, start = 0.dp, end = 0.dp, bottom = 0.dp))
            SectionLabel(I18n.t("其他"))
            AppCard(padding = 4.dp) { AboutRows(showAboutDialog) }
            Spacer(Modifier.height(12.dp))
            // Tapping only sets showUnmanageDialog to true. Nothing is undone here; the dialog
            // itself is drawn by code that reads that flag.
            Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(colors.danger.copy(alpha = 0.1f)).clickable { showUnmanageDialog.value = true }.padding(13.dp), horizontalAlignment = Alignment.CenterHorizontally) { Text(I18n.t("解除管控"), color = colors.danger, fontSize = 12.sp, fontWeight = FontWeight.SemiBold) }
            Spacer(Modifier.height(24.dp))
    }
}
