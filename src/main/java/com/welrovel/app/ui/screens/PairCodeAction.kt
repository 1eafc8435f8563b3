/*
 * Runs one pair or refresh request and drives the busy, error and status states that the binding
 * card reads to disable its button and show errors.
 */
package com.welrovel.app.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.welrovel.app.remote.RemoteSync

// 重新生成邀请码和二维码：已配对则刷新配对码，否则先配对。
internal suspend fun pairCodeAction(
    context: Context,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    status: MutableState<RemoteSync.Status>,
) {
    // Clearing the error first removes a message left by an earlier failed attempt as soon as a
    // new attempt starts.
    busy.value = true; error.value = null
    val r = if (status.value.paired) RemoteSync.refreshPairCode(context)
            else RemoteSync.pair(context)
    r.onFailure { error.value = RemoteSync.userMessage(it) }
    busy.value = false
    status.value = RemoteSync.status(context)
}
