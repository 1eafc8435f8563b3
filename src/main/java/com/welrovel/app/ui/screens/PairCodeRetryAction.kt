/*
 * Called from the card's generate button when no fresh code is shown; while busy is true, the card
 * shows a spinner in place of that button.
 */
package com.welrovel.app.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.welrovel.app.remote.RemoteSync

// 尚无可用邀请码时「生成邀请码和二维码」的动作：与 pairCodeAction 同逻辑。
internal suspend fun pairCodeRetryAction(
    context: Context,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    status: MutableState<RemoteSync.Status>,
) {
    busy.value = true; error.value = null
    val r = if (status.value.paired) RemoteSync.refreshPairCode(context)
            else RemoteSync.pair(context)
    r.onFailure { error.value = RemoteSync.userMessage(it) }
    // busy is reset before status is read again, and status is read again after a failure too, so
    // the card always leaves the spinner and shows the stored state.
    busy.value = false
    status.value = RemoteSync.status(context)
}
