/*
 * Shows the device's remote-sync pairing state and lets the user create or refresh an invite code,
 * view it as text and as a QR code, and unbind after a confirmation. The status snapshot comes
 * from RemoteSync.status and is re-read through refresh() after every RemoteSync call, so the
 * buttons, the polling effects and the expiry timer all act on the same shared state holders. Two
 * loops run only while paired but unclaimed: one syncs every 4 seconds until a parent claims the
 * device, and the other rotates the code every 4 minutes. The QR image encodes a pairing URL built
 * from the base URL and the current unexpired code.
 */
package com.welrovel.app.ui.screens

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.welrovel.app.i18n.I18n
import com.welrovel.app.remote.RemoteSync
import com.welrovel.app.ui.theme.LocalWelroVelColors
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** 远程同步弹窗：生成邀请码与二维码供家长端绑定，并可解除绑定。 */
@Composable
fun RemoteSyncDialog(onDismiss: () -> Unit, onChanged: () -> Unit) {
    val context = LocalContext.current
    val colors = LocalWelroVelColors.current
    val scope = rememberCoroutineScope()
    // The snapshot is read once on first composition and changes only through refresh(), so each
    // RemoteSync call below must be followed by refresh() for the dialog to update.
    val status = remember { mutableStateOf(RemoteSync.status(context)) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val confirmUnbind = remember { mutableStateOf(false) }

    // Besides updating the local snapshot, this notifies the caller so screens outside the dialog
    // can re-read the pairing state.
    fun refresh() {
        status.value = RemoteSync.status(context)
        onChanged()
    }

    // 待绑定期间每 4 秒同步一次，直到被家长端绑定。
    LaunchedEffect(status.value.paired) {
        // The effect is keyed only on paired, but the while condition re-reads claimed each pass,
        // so the loop ends on the first refresh() that sees a claim; runCatching keeps a failed
        // sync from ending the loop.
        if (!status.value.paired || status.value.claimed) return@LaunchedEffect
        while (!status.value.claimed) {
            delay(4000)
            runCatching { RemoteSync.syncOnce(context) }
            refresh()
        }
    }

    // 待绑定期间每 4 分钟静默刷新邀请码，直到被家长端绑定。
    LaunchedEffect(status.value.paired, status.value.claimed) {
        // Keyed on both flags, so a change in claimed cancels this loop and relaunches it, and
        // this guard then returns at once; the break below covers a claim seen between passes.
        if (!status.value.paired || status.value.claimed) return@LaunchedEffect
        while (true) {
            if (status.value.claimed) break
            delay(240_000L)
            RemoteSync.refreshPairCode(context)
            refresh()
        }
    }

    // Epoch seconds, the same unit as pairExpiresAt; it is updated only by the expiry timer below.
    var now by remember { mutableLongStateOf(System.currentTimeMillis() / 1000) }
    // Null when the code is missing, empty or expired; the comparison is strict, so with
    // pairExpiresAt = 1000 and now = 1000 nothing is shown.
    val displayCode = status.value.pairCode?.takeIf { it.isNotEmpty() && status.value.pairExpiresAt > now }
    // The clock is read again when the shown code lapses, also when no polling runs after a claim.
    LaunchedEffect(displayCode) {
        if (displayCode == null) return@LaunchedEffect
        // Waits until the code's expiry, e.g. expiresAt 1300 and clock 1060 gives 240 × 1000 =
        // 240000 ms; a past expiry gives a non-positive delay, which returns at once. Updating now
        // then recomposes with displayCode null.
        delay((status.value.pairExpiresAt - System.currentTimeMillis() / 1000) * 1000L)
        now = System.currentTimeMillis() / 1000
    }
    val pairUrl = displayCode?.let {
        // trimEnd keeps a base URL that ends in "/" from producing a double slash before "app".
        status.value.baseUrl.trimEnd('/') + "/app?pair=" + it
    }
    // Keyed on pairUrl so the 512×512 bitmap is rebuilt only when the code or base URL changes,
    // not on every recomposition.
    val qrBitmap = remember(pairUrl) { pairUrl?.let { generateQrBitmap(it) } }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onDismiss) { Text(I18n.t("取消"), fontSize = 10.sp) } },
        title = { Text(I18n.t("远程同步")) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                Spacer(Modifier.height(4.dp))
                // pairUrl is null whenever displayCode is, so an expired code falls back to this
                // no-code view even if pairCode is still set.
                if (pairUrl.isNullOrEmpty()) {
                    Text(
                        text = if (status.value.claimed) {
                            I18n.t("已绑定家长端。需要添加家长时，生成新的邀请码。")
                        } else {
                            I18n.t("还没有邀请码。生成后让家长在手机家长端扫码或手动输入。")
                        },
                        color = colors.muted,
                        fontSize = 11.sp,
                        lineHeight = 17.sp
                    )
                    Spacer(Modifier.height(8.dp))
                    TextButton(
                        onClick = {
                            scope.launch {
                                busy.value = true
                                error.value = null
                                // An existing pairing only gets a new code; pair() is used to
                                // create the pairing when none exists.
                                val pairResult = if (status.value.paired) {
                                    RemoteSync.refreshPairCode(context)
                                } else {
                                    RemoteSync.pair(context)
                                }
                                // busy is cleared before refresh() so the buttons are enabled
                                // again in the recomposition that shows the new status; a failure
                                // is turned into a readable message.
                                busy.value = false
                                pairResult.exceptionOrNull()?.let {
                                    error.value = RemoteSync.userMessage(it)
                                }
                                refresh()
                            }
                        },
                        enabled = !busy.value
                    ) {
                        Text(
                            I18n.t("生成邀请码"),
                            fontSize = 11.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                } else {
                    Text(
                        text = if (status.value.claimed) {
                            // The count is shown only for more than one parent; one parent gets
                            // the plain bound text.
                            if (status.value.parentCount > 1) I18n.t("已绑定 {0} 位家长", status.value.parentCount)
                            else I18n.t("已绑定给家长")
                        } else I18n.t("等待家长扫码绑定"),
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Spacer(Modifier.height(4.dp))
                    Text(I18n.t("邀请码"), color = colors.muted, fontSize = 10.sp)
                    // In this branch displayCode is non-null because pairUrl was derived from it;
                    // "-" only satisfies the nullable type.
                    Text(
                        text = displayCode ?: "-",
                        color = colors.primary,
                        fontSize = 30.sp,
                        fontWeight = FontWeight.Black,
                        letterSpacing = 4.sp
                    )
                    // generateQrBitmap returns null if encoding fails, and then only the text code
                    // is shown.
                    if (qrBitmap != null) {
                        Spacer(Modifier.height(8.dp))
                        Image(
                            bitmap = qrBitmap.asImageBitmap(),
                            contentDescription = I18n.t("邀请二维码"),
                            modifier = Modifier.size(170.dp)
                        )
                        Text(
                            text = I18n.t("用手机相机或浏览器扫这个二维码，会直接打开家长端并自动填入邀请码；也可以手动输入。"),
                            color = colors.muted,
                            fontSize = 10.sp
                        )
                    }
                    Spacer(Modifier.height(8.dp))
                    Text(
                        text = if (status.value.claimed) {
                            I18n.t("邀请码仅可使用一次，5 分钟后过期。")
                        } else {
                            I18n.t("二维码每 5 分钟自动更新；绑定后本机会自动同步。")
                        },
                        color = colors.muted,
                        fontSize = 9.5.sp,
                        lineHeight = 15.sp
                    )
                }
                // Same action as the generate button, offered only while a code is on screen.
                if (!pairUrl.isNullOrEmpty()) {
                    TextButton(
                        onClick = {
                            scope.launch {
                                busy.value = true
                                error.value = null
                                val pairResult = if (status.value.paired) {
                                    RemoteSync.refreshPairCode(context)
                                } else {
                                    RemoteSync.pair(context)
                                }
                                busy.value = false
                                pairResult.exceptionOrNull()?.let { error.value = RemoteSync.userMessage(it) }
                                refresh()
                            }
                        },
                        enabled = !busy.value
                    ) {
                        Text(I18n.t("刷新邀请码"), fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
                // busy also disables every action button, so only one RemoteSync request runs from
                // this dialog at a time.
                if (busy.value) {
                    Spacer(Modifier.height(8.dp))
                    CircularProgressIndicator(color = colors.primary, modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                }
                error.value?.let {
                    Spacer(Modifier.height(6.dp))
                    Text(it, color = colors.danger, fontSize = 10.sp)
                }
                // Unbinding is offered for any pairing; the label distinguishes a claimed binding
                // from a pending one.
                if (status.value.paired) {
                    Spacer(Modifier.height(4.dp))
                    TextButton(
                        onClick = { confirmUnbind.value = true },
                        enabled = !busy.value
                    ) {
                        Text(
                            if (status.value.claimed) I18n.t("解除绑定") else I18n.t("取消绑定"),
                            color = colors.danger,
                            fontSize = 11.sp
                        )
                    }
                }
                Spacer(Modifier.height(8.dp))
                Text(
                    text = I18n.t("邀请码只用于绑定，不会改变本地规则；断网时设备继续按本地规则运行。"),
                    color = colors.muted,
                    fontSize = 9.5.sp
                )
            }
        }
    )
    // 解除绑定前的二次确认。
    if (confirmUnbind.value) {
        // Second dialog drawn after the main one; closing it only clears confirmUnbind and leaves
        // the main dialog open.
        AlertDialog(
            onDismissRequest = { confirmUnbind.value = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmUnbind.value = false
                        scope.launch {
                            busy.value = true
                            error.value = null
                            // refresh() runs before the error is set, so the status reflects
                            // whatever the unbind changed even when it failed; a failure without a
                            // message falls back to a fixed text.
                            val result = RemoteSync.unbindRemote(context)
                            busy.value = false
                            refresh()
                            if (result.isFailure) {
                                error.value = I18n.t("解绑未完成，请重试：{0}", result.exceptionOrNull()?.message ?: "网络错误")
                            }
                        }
                    },
                    enabled = !busy.value
                ) { Text(I18n.t("确认解除"), color = colors.danger) }
            },
            dismissButton = {
                TextButton(
                    onClick = { confirmUnbind.value = false }
                ) { Text(I18n.t("取消"), fontSize = 10.sp) }
            },
            title = { Text(I18n.t("解除远程绑定？"), fontSize = 13.sp, fontWeight = FontWeight.Bold) },
            text = {
                Text(
                    text = I18n.t("解除后手机将不再同步新配置；当前规则会继续在本机运行。"),
                    fontSize = 11.sp,
                    lineHeight = 17.sp
                )
            }
        )
    }
}

// 生成二维码：用 ZXing 把内容编码成黑白位图。失败返回 null。
fun generateQrBitmap(content: String, size: Int = 512): Bitmap? = runCatching {
    // Encodes the content into a size × size bit matrix; runCatching turns an encoding exception
    // into a null result.
    val matrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size)
    val pixels = IntArray(size * size)
    var i = 0
    for (y in 0 until size) {
        for (x in 0 until size) {
            // Pixels are filled row by row, so index i equals y × size + x; set modules become
            // opaque black and the rest opaque white.
            pixels[i++] = if (matrix.get(x, y)) 0xFF000000.toInt() else 0xFFFFFFFF.toInt()
        }
    }
    // The stride equals size because the pixel array holds exactly one full row per line with no
    // padding.
    Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).apply {
        setPixels(pixels, 0, size, 0, 0, size, size)
    }
}.getOrNull()
