/*
 * Renders the hardening activation card. It lists the benefits and a risk warning, then shows the
 * ADB command and helper-script link, each with a copy action. The caller-owned revealed state
 * decides which of the two branches is shown. Because revealed is a MutableState, setting it from
 * the button recomposes this content into the command branch, and the choice lasts as long as the
 * caller keeps that state. The context is used only for the two clipboard copies.
 */
package com.welrovel.app.ui.screens

import android.content.Context

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welrovel.app.i18n.I18n
import com.welrovel.app.ui.components.PrimaryButton
import com.welrovel.app.ui.theme.WelroVelColors

/** 激活方式卡片内容 */
internal class HardeningActivationContent(
    private val colors: WelroVelColors,
    private val activationCommand: String,
    private val context: Context,
    private val helperUrl: String,
    private val revealed: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(
        scope: ColumnScope,
    ) {
        Text(I18n.t("开启后可以获得"), fontWeight = FontWeight.Bold)
        Bullet(I18n.t("Lock Task：锁定页无法通过 Home / 最近任务退出"))
        Bullet(I18n.t("硬封禁：限额应用被系统暂停，而不是只盖一层页面"))
        Bullet(I18n.t("防卸载、禁安全模式、禁多用户、禁改时间"))
        Bullet(I18n.t("锁定期间禁用状态栏"))
        Spacer(modifier = Modifier.height(10.dp))
        // This risk warning sits outside the reveal check, so it is visible in both states and
        // always before the confirmation button.
        Text(
            I18n.t("风险：激活后无法在系统设置里直接取消；退出加固模式或卸载 App 需要 ADB，部分厂商需要恢复出厂。"),
            fontSize = 11.sp,
            color = colors.danger,
        )
        Spacer(modifier = Modifier.height(12.dp))
        // 用户确认风险后才显示激活方式
        if (!revealed.value) {
            // Setting revealed to true is the only path into the command branch, and nothing in
            // this content sets it back to false.
            PrimaryButton(I18n.t("我已阅读并了解风险，显示激活方式"), onClick = { revealed.value = true })
        } else {
            Text(I18n.t("激活命令"), fontWeight = FontWeight.Bold, fontSize = 12.sp)
            Text(
                I18n.t("在电脑上执行："),
                fontSize = 11.sp,
                color = colors.muted,
                modifier = Modifier.padding(top = 8.dp),
            )
            // The same activationCommand value is passed both as the box content and to the copy
            // callback, so the shown text and the copied text cannot differ.
            CommandBox(activationCommand, { copyToClipboard(context, activationCommand) })
            Text(
                I18n.t("更简单：电脑下载一键脚本，解压后双击 enable-hardening.bat，按提示输入 YES。"),
                fontSize = 11.sp,
                color = colors.muted,
                modifier = Modifier.padding(top = 10.dp),
            )
            // The URL is plain text in the primary colour with no click handling, so the copy
            // button below is the way to take it off the device.
            Text(
                helperUrl,
                fontSize = 11.sp,
                color = colors.primary,
                modifier = Modifier.padding(top = 4.dp),
            )
            TextButton(onClick = { copyToClipboard(context, helperUrl) }) {
                Text(I18n.t("复制脚本链接"), style = MaterialTheme.typography.labelSmall)
            }
            // This caveat about accounts and extra users appears only after reveal, next to the
            // command it applies to.
            Text(
                I18n.t("注意：设备已登录账号或存在其他用户时，ADB 激活会失败。先在设置中删除账户和其他用户再试；仍然失败时才需要恢复出厂。"),
                fontSize = 11.sp,
                color = colors.danger,
                modifier = Modifier.padding(top = 8.dp),
            )
        }
    }
}
