/*
 * Builds the parent-binding screen around one status state object that it shares with the card, so
 * the card's button actions can update it. While the device is paired but unclaimed, two loops
 * run: one syncs every 4 seconds and the other refreshes the pair code every 4 minutes. From the
 * status it works out whether the code is still valid, the link to encode and a cached QR bitmap.
 */
package com.welrovel.app.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.welrovel.app.analytics.Analytics
import com.welrovel.app.i18n.I18n
import com.welrovel.app.remote.RemoteSync
import com.welrovel.app.ui.components.AppCard
import com.welrovel.app.ui.components.AppPage
import com.welrovel.app.ui.components.PrimaryButton
import com.welrovel.app.ui.theme.LocalWelroVelColors
import kotlinx.coroutines.delay

@Composable
fun RemoteSetupScreen(onDone: () -> Unit) {
    val context = LocalContext.current
    val colors = LocalWelroVelColors.current
    val scope = rememberCoroutineScope()

    // statusState itself, not its value, is handed to the card. Writes from the pair actions land
    // here and trigger recomposition and the effects below.
    val statusState = remember { mutableStateOf(RemoteSync.status(context)) }
    var status by statusState
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }

    // 已配对但未被认领时每 4 秒同步一次，家长扫码绑定后拉回 claimed 状态。
    LaunchedEffect(status.paired) {
        while (status.paired && !status.claimed) {
            delay(4_000)
            // runCatching keeps a failed sync from ending the loop, and the status is read again
            // either way.
            runCatching { RemoteSync.syncOnce(context) }
            status = RemoteSync.status(context)
        }
    }

    // 配对码 5 分钟过期：配对后先刷新一次，之后每 4 分钟刷新，二维码随之更新。
    LaunchedEffect(status.paired) {
        // Both effects are keyed on status.paired, so they restart when pairing happens; their
        // loops end once claimed becomes true.
        if (!status.paired || status.claimed) return@LaunchedEffect
        // The Result of refreshPairCode is not checked here; the next status read shows whatever
        // code is stored.
        RemoteSync.refreshPairCode(context)
        status = RemoteSync.status(context)
        while (!status.claimed) {
            delay(240_000)        // 4 分钟，比 5 分钟过期早一拍
            RemoteSync.refreshPairCode(context)
            status = RemoteSync.status(context)
        }
    }

    val pairCode = status.pairCode
    // pairExpiresAt is compared with epoch seconds. With an expiry of 1000 and a clock of 999800
    // ms, 999 < 1000, so the code counts as fresh. At 1000000 ms it does not, and deviceCode
    // becomes null.
    val freshCode = !pairCode.isNullOrEmpty() &&
        status.pairExpiresAt > System.currentTimeMillis() / 1000
    val deviceCode = pairCode.takeIf { freshCode }
    // 二维码编码「网站 + /app?pair=」链接，而不是原始邀请码。
    val pairUrl = deviceCode?.takeIf { it.isNotEmpty() }
        ?.let { "${status.baseUrl.trimEnd('/')}/app?pair=$it" }
    // Keying remember on pairUrl means a new bitmap is generated only when the link changes, not
    // on every recomposition.
    val qrBitmap = remember(pairUrl) {
        pairUrl?.let { generateQrBitmap(it, 720) }
    }

    AppPage(title = I18n.t("绑定家长端")) {
        AppCard {
            RemoteSetupCard(
            colors, deviceCode, scope, context, qrBitmap, statusState, busy, error,
        )
        }

        Spacer(Modifier.height(10.dp))

        AppCard {
            HowToBindText(colors)
        }

        Spacer(Modifier.height(12.dp))
        PrimaryButton(I18n.t("完成，进入首页"), onDone)
        Spacer(Modifier.height(6.dp))
        TextButton(
            onClick = {
                Analytics.log("remote_bind_skip", mapOf("entry" to "onboarding"))
                onDone()
            },
            modifier = Modifier.fillMaxWidth(),
        ) {
            SkipText(colors)
        }
    }
}
