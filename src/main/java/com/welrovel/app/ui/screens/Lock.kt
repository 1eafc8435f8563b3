/*
 * Renders a scrollable preview of the lock screen shown once the day's allowed time is used up,
 * stacked in one column over the lock gradient. The caller passes in the settings and four
 * callbacks. Back, parent unlock, one-time unlock and leave-a-message buttons hand control
 * straight to those callbacks, so navigation and unlocking happen outside this screen. Settings
 * pick the hero art and whether the parent's voice may play while the device is silent. Only two
 * buttons act on their own: one plays the recorded time-up voice, and the other opens the phone
 * dialer. Every visible label is passed through I18n.t.
 */
package com.welrovel.app.ui.screens

import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Bedtime
import androidx.compose.material.icons.rounded.ChevronLeft
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.BorderStroke
import com.welrovel.app.R
import com.welrovel.app.audio.VoicePlayer
import com.welrovel.app.data.AppSettings
import com.welrovel.app.data.ThemeMode
import com.welrovel.app.data.VoiceSlot
import com.welrovel.app.i18n.I18n
import com.welrovel.app.ui.components.BrandMark
import com.welrovel.app.ui.components.PrimaryButton
import com.welrovel.app.ui.components.StatusChip
import com.welrovel.app.ui.theme.LocalWelroVelColors
import com.welrovel.app.ui.theme.heroBrush
import com.welrovel.app.ui.theme.lockBrush
import com.welrovel.app.util.AppTaskGuard

/**
 * Holds no state of its own apart from the remembered scroll position. Each callback is handed to
 * its button's onClick unchanged, so one tap calls it exactly once with no checks in between.
 */
@Composable
fun LockPreviewScreen(
    settings: AppSettings,
    onBack: () -> Unit,
    onParentUnlock: () -> Unit,
    onUnlockOnly: () -> Unit,
    onLeaveMessage: () -> Unit
) {
    val colors = LocalWelroVelColors.current
    // The context is read here during composition because the voice and dial click handlers run
    // later, outside composition, where LocalContext cannot be read.
    val context = LocalContext.current

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(lockBrush())
            .statusBarsPadding()
            .navigationBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            BrandMark(34.dp)
            Spacer(Modifier.width(9.dp))
            Text(I18n.t("时间约定"), fontSize = 13.sp, fontWeight = FontWeight.ExtraBold)
            Spacer(Modifier.width(8.dp))
            StatusChip(I18n.t("管控中"))
            // The weighted spacer takes up all the row width left over, which pushes the back icon
            // to the far right edge.
            Spacer(Modifier.weight(1f))
            IconButton(onClick = onBack) {
                Icon(Icons.Rounded.ChevronLeft, I18n.t("退出预览"), tint = colors.onSurface)
            }
        }
        Spacer(Modifier.height(30.dp))
        // Only ThemeMode.KIDS shows the bitmap hero. Every other theme mode falls through to the
        // gradient circle with a bedtime icon. Both are decorative, so neither has a content
        // description.
        if (settings.themeMode == ThemeMode.KIDS) {
            Image(
                painter = painterResource(id = R.drawable.tp_kids_lock_hero),
                contentDescription = null,
                modifier = Modifier
                    .size(width = 196.dp, height = 156.dp)
                    .align(Alignment.CenterHorizontally),
                contentScale = ContentScale.Fit
            )
        } else {
            // The clip comes before the background, so the gradient is painted only inside the
            // 146dp circle. The border is then drawn on the same circular outline.
            Box(
                modifier = Modifier
                    .size(146.dp)
                    .align(Alignment.CenterHorizontally)
                    .clip(CircleShape)
                    .background(heroBrush())
                    .border(1.dp, Color.White.copy(alpha = .7f), CircleShape),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    Icons.Rounded.Bedtime,
                    contentDescription = null,
                    modifier = Modifier.size(58.dp),
                    tint = colors.onSurface.copy(alpha = .82f)
                )
            }
        }
        Spacer(Modifier.height(20.dp))
        Text(
            I18n.t("今天的时间\n用完啦"),
            modifier = Modifier.fillMaxWidth(),
            color = colors.onSurface,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.headlineLarge
        )
        Spacer(Modifier.height(8.dp))
        Text(
            I18n.t("明天 00:00 重置 · 还有 8 小时 12 分"),
            modifier = Modifier.fillMaxWidth(),
            color = colors.onSurface.copy(alpha = .6f),
            fontSize = 11.sp,
            textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(18.dp))
        // This card's translucent white fill and brighter white border let the lock gradient show
        // through. The same 18dp shape is used for both the clip and the border, so their outlines
        // line up.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(18.dp))
                .background(Color.White.copy(alpha = .62f))
                .border(1.dp, Color.White.copy(alpha = .85f), RoundedCornerShape(18.dp))
                .padding(14.dp)
        ) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.SpaceBetween) {
                Text(I18n.t("今日已用"), color = colors.onSurface.copy(alpha = .58f), fontSize = 10.5.sp)
                // The used-today and continuous-use values shown in this card are literal labels,
                // like the countdown above.
                Text(I18n.t("2 小时 00 分"), fontWeight = FontWeight.SemiBold, fontSize = 12.sp)
            }
            Spacer(Modifier.height(9.dp))
            // A 1dp-high full-width box at 8% onSurface alpha serves as the divider between the
            // two usage rows.
            Box(Modifier.fillMaxWidth().height(1.dp).background(colors.onSurface.copy(alpha = .08f)))
            Spacer(Modifier.height(9.dp))
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.SpaceBetween) {
                Text(I18n.t("连续使用"), color = colors.onSurface.copy(alpha = .58f), fontSize = 10.5.sp)
                Text(I18n.t("45 分钟"), fontWeight = FontWeight.SemiBold, fontSize = 12.sp)
            }
        }
        Spacer(Modifier.height(22.dp))
        OutlinedButton(
            onClick = {
                if (!VoicePlayer.playSlot(context, VoiceSlot.TIME_UP, settings.voicePlayWhenSilent)) {
                    Toast.makeText(context, I18n.t("家长还没有录音，去家长中心录一段吧"), Toast.LENGTH_SHORT).show()
                }
            },
            modifier = Modifier.fillMaxWidth().height(36.dp),
            shape = RoundedCornerShape(999.dp),
            colors = ButtonDefaults.outlinedButtonColors(contentColor = colors.onSurface),
            border = BorderStroke(1.dp, Color.White.copy(alpha = .9f))
        ) { Text(I18n.t("🔊 播放家长语音 · 时间到啦"), fontSize = 11.sp, fontWeight = FontWeight.SemiBold) }
        Spacer(Modifier.height(10.dp))
        OutlinedButton(
            onClick = onLeaveMessage,
            modifier = Modifier.fillMaxWidth().height(40.dp),
            shape = RoundedCornerShape(999.dp),
            colors = ButtonDefaults.outlinedButtonColors(contentColor = colors.onSurface),
            border = BorderStroke(1.dp, Color.White.copy(alpha = .9f))
        ) { Text(I18n.t("💬 给爸妈留言"), fontSize = 12.sp, fontWeight = FontWeight.SemiBold) }
        Spacer(Modifier.height(10.dp))
        // The primary, filled button is the one-time unlock that does not count time. It forwards
        // onUnlockOnly unchanged.
        PrimaryButton(I18n.t("仅解锁本次（不计时）"), onUnlockOnly)
        Spacer(Modifier.height(9.dp))
        // Parent unlock is styled as an outlined button, and all real verification is left to the
        // onParentUnlock callback.
        OutlinedButton(
            onClick = onParentUnlock,
            modifier = Modifier.fillMaxWidth().height(44.dp),
            shape = RoundedCornerShape(16.dp),
            colors = ButtonDefaults.outlinedButtonColors(contentColor = colors.onSurface),
            border = BorderStroke(1.dp, Color.White.copy(alpha = .9f))
        ) { Text(I18n.t("父母解锁"), fontSize = 13.sp, fontWeight = FontWeight.SemiBold) }
        Spacer(Modifier.height(9.dp))
        OutlinedButton(
            onClick = {
                AppTaskGuard.beforeExternalLaunch()
                val intent = Intent(Intent.ACTION_DIAL).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                runCatching { context.startActivity(intent) }
                    .onFailure { Toast.makeText(context, I18n.t("当前设备没有拨号应用"), Toast.LENGTH_SHORT).show() }
            },
            modifier = Modifier.fillMaxWidth().height(48.dp),
            shape = RoundedCornerShape(16.dp),
            colors = ButtonDefaults.outlinedButtonColors(contentColor = colors.onSurface),
            border = BorderStroke(1.dp, Color.White.copy(alpha = .9f))
        ) { Text(I18n.t("📞 紧急电话"), fontSize = 13.sp, fontWeight = FontWeight.SemiBold) }
        Spacer(Modifier.height(12.dp))
        // This low-alpha hint is the only text that sends the child to a parent for more time. It
        // has no action attached.
        Text(
            I18n.t("需要多一点时间？请找家长"),
            modifier = Modifier.fillMaxWidth(),
            color = colors.onSurface.copy(alpha = .45f),
            fontSize = 9.5.sp,
            textAlign = TextAlign.Center
        )
        // A trailing 24dp gap leaves room below the hint when the column is scrolled to its end.
        Spacer(Modifier.height(24.dp))
    }
}
