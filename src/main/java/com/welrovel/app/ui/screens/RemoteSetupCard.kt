/*
 * Draws the binding card from the shared status. The claimed flag chooses between a bound summary
 * and the pairing flow. Inside the pairing flow, a non-empty deviceCode chooses between the QR
 * code with its text code and a generate control. The buttons launch pairCodeAction or
 * pairCodeRetryAction in the caller's scope, and those write busy, error and status, which
 * re-renders this card. Any error text is drawn last, under every branch.
 */
package com.welrovel.app.ui.screens

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welrovel.app.i18n.I18n
import com.welrovel.app.remote.RemoteSync
import com.welrovel.app.ui.components.PrimaryButton
import com.welrovel.app.ui.theme.WelroVelColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 绑定卡主体。已绑定 → 状态说明；未绑定 → 二维码 + 邀请码，或「生成邀请码和二维码」。 */
@Composable
internal fun ColumnScope.RemoteSetupCard(
    colors: WelroVelColors,
    deviceCode: String?,
    scope: CoroutineScope,
    context: Context,
    qrBitmap: Bitmap?,
    status: MutableState<RemoteSync.Status>,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    Text(
        when {
            status.value.claimed -> I18n.t("已经连上家长端")
            else -> I18n.t("用手机扫码绑定")
        },
        color = colors.onSurface,
        fontSize = 18.sp,
        fontWeight = FontWeight.Bold,
    )
    Text(
        when {
            // The plural wording is used only when more than one parent is linked. With
            // parentCount 3 the count is passed into the lookup; with 1 or 0 the single-account
            // sentence is shown.
            status.value.claimed -> if (status.value.parentCount > 1)
                I18n.t("当前有 {0} 位家长可以管理这台设备。", status.value.parentCount)
            else
                I18n.t("这台设备已绑定到家长账号，可以远程查看和调整规则。")
            else -> I18n.t("用手机相机扫下面的二维码，会直接打开家长端并带入邀请码。登录或注册后自动完成绑定，不需要手动输入。")
        },
        modifier = Modifier.padding(top = 8.dp),
        color = colors.muted,
        fontSize = 12.sp,
        lineHeight = 18.sp,
    )

    if (!status.value.claimed) {
        Spacer(Modifier.height(12.dp))
        if (!deviceCode.isNullOrEmpty()) {
            // If qrBitmap is null, the image is skipped but the text code below is still shown.
            qrBitmap?.let {
                Image(
                    bitmap = it.asImageBitmap(),
                    contentDescription = I18n.t("绑定家长端二维码"),
                    modifier = Modifier
                        .size(220.dp)
                        .align(Alignment.CenterHorizontally),
                )
            }
            Text(
                I18n.t("邀请码"),
                modifier = Modifier.padding(top = 10.dp),
                color = colors.muted,
                fontSize = 10.sp,
            )
            // SelectionContainer lets the user select and copy the code.
            SelectionContainer { DeviceCodeText(deviceCode, colors) }
            Text(
                I18n.t("邀请码仅可使用一次，5 分钟后过期。"),
                modifier = Modifier.padding(top = 8.dp),
                color = colors.muted,
                fontSize = 10.sp,
                lineHeight = 15.sp,
            )
            // enabled follows busy, so a second tap cannot start another request while one is
            // running.
            TextButton(
                onClick = { scope.launch { pairCodeAction(context, busy, error, status) } },
                enabled = !busy.value,
            ) { Text(I18n.t("重新生成邀请码和二维码")) }
        } else {
            // This branch is reached when deviceCode is null, meaning there is no code or it has
            // expired. While a request runs, the button is swapped for a small spinner.
            if (busy.value) {
                CircularProgressIndicator(
                    modifier = Modifier
                        .size(22.dp)
                        .align(Alignment.CenterHorizontally),
                    color = colors.primary,
                    strokeWidth = 2.dp,
                )
            } else {
                PrimaryButton(I18n.t("生成邀请码和二维码"), {
                    scope.launch { pairCodeRetryAction(context, busy, error, status) }
                })
            }
        }
    } else {
        // A claimed device shows no code or regenerate button on this card.
        Spacer(Modifier.height(10.dp))
        Text(I18n.t("已绑定家长端"), color = colors.muted, fontSize = 12.sp)
        Text(
            I18n.t("添加家长请在家长中心生成新的邀请码。"),
            modifier = Modifier.padding(top = 4.dp),
            color = colors.muted,
            fontSize = 10.sp,
        )
    }

    // The error sits outside the claimed check. A message set by an action stays visible even
    // after the card switches branches, until the next action clears it.
    error.value?.let { err ->
        Text(
            err,
            modifier = Modifier.padding(top = 8.dp),
            color = colors.danger,
            fontSize = 10.sp,
        )
    }
}
