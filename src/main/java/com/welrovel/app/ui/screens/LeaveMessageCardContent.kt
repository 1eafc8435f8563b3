/*
 * Builds the body of a card where a message for the parent is either typed and sent, or recorded
 * as voice and uploaded. Every piece of state lives in MutableState holders the caller passes in,
 * so it survives recomposition and the caller can reset it. Both send paths follow the same steps:
 * set a busy flag, clear error, and call onSend or onSendVoice with a completion callback. On
 * success that callback shows a Toast and calls onBack; on failure it writes error. The recording
 * flag blocks text sending and switches the record button between start and stop.
 */
package com.welrovel.app.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.welrovel.app.audio.RecordedVoice
import com.welrovel.app.audio.VoiceRecorder
import com.welrovel.app.i18n.I18n
import com.welrovel.app.ui.components.PrimaryButton
import com.welrovel.app.ui.theme.WelroVelColors

/**
 * Returns a ColumnScope lambda, so the caller must run it inside a Column. Edits that would push
 * the text past 500 characters are rejected whole, not cut down: pasting into a 495-character
 * draft to make 510 keeps the old 495.
 */
internal fun LeaveMessageCardContent(
    colors: WelroVelColors,
    recorder: VoiceRecorder,
    context: Context,
    micPermission: ManagedActivityResultLauncher<String, Boolean>,
    onBack: () -> Unit,
    onSend: (String, (Boolean, String?) -> Unit) -> Unit,
    onSendVoice: (RecordedVoice, (Boolean, String?) -> Unit) -> Unit,
    message: MutableState<String>,
    sending: MutableState<Boolean>,
    error: MutableState<String?>,
    recording: MutableState<Boolean>,
    recordSeconds: MutableIntState,
    sendingVoice: MutableState<Boolean>
): @Composable ColumnScope.() -> Unit = {
    Text(
        I18n.t("家长会在手机上的「时间约定」家长端看到这条消息。"),
        color = colors.muted,
        fontSize = 12.sp,
        lineHeight = 18.sp
    )
    Spacer(Modifier.height(12.dp))
    OutlinedTextField(
        value = message.value,
        onValueChange = {
            if (it.length <= 500) message.value = it
        },
        modifier = Modifier.fillMaxWidth().height(130.dp),
        placeholder = {
            Text(
                I18n.t("乐乐，今天这件事你做得特别认真，因为刚学会用新方法，所以有点难。\n很棒的是，你学习态度特别好，先自己想，不着急。"),
                color = colors.muted,
                fontSize = 12.sp,
                lineHeight = 18.sp
            )
        },
        supportingText = { Text("${message.value.length}/500", color = colors.muted, fontSize = 10.sp) },
        shape = RoundedCornerShape(16.dp)
    )
    Spacer(Modifier.height(8.dp))
    val sendError = error.value
    PrimaryButton(
        text = if (sending.value) I18n.t("发送中…") else I18n.t("发送给家长"),
        onClick = {
            sending.value = true
            error.value = null
            onSend(message.value.trim()) { ok, err ->
                sending.value = false
                // sending is cleared before ok is checked, so the button turns back on after
                // either outcome. The text is trimmed, and the isNotBlank guard means a draft of
                // only spaces is never sent.
                if (ok) {
                    Toast.makeText(context, I18n.t("已发送给家长"), Toast.LENGTH_SHORT).show()
                    onBack()
                } else {
                    // A null err falls back to a generic failure text. sendError was read before
                    // this button, so the message appears on the next recomposition.
                    error.value = err ?: I18n.t("发送失败")
                }
            }
        },
        enabled = message.value.isNotBlank() && !sending.value && !sendingVoice.value && !recording.value
    )
    Spacer(Modifier.height(12.dp))
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // One button starts a recording, then stops and uploads it. It is disabled during either
        // send but stays enabled while recording, so the recording can always be stopped.
        OutlinedButton(
            onClick = {
                if (recording.value) {
                    // Stop & send flow.
                    val voice = recorder.stopMessage()
                    // Recording mode is cleared before the result is checked, so the UI leaves
                    // recording mode even when stopMessage() yields nothing.
                    recording.value = false
                    // A null result means there is nothing to upload, and only the error line is
                    // set.
                    if (voice != null) {
                        sendingVoice.value = true
                        error.value = null
                        // While sendingVoice is true, both send buttons are disabled until this
                        // callback runs.
                        onSendVoice(voice) { ok, err ->
                            sendingVoice.value = false
                            if (ok) {
                                Toast.makeText(context, I18n.t("语音留言已发送"), Toast.LENGTH_SHORT).show()
                                onBack()
                            } else {
                                error.value = err ?: I18n.t("上传失败")
                            }
                        }
                    } else {
                        error.value = I18n.t("录音太短或失败")
                    }
                } else {
                    // Permission is checked on every tap. Without it, this tap only launches the
                    // system request, so nothing is recorded this time.
                    val hasPerm = ContextCompat.checkSelfPermission(
                        context, android.Manifest.permission.RECORD_AUDIO
                    ) == android.content.pm.PackageManager.PERMISSION_GRANTED
                    if (hasPerm) {
                        // A throwing or refused startMessage() is turned into the error line.
                        // Recording state and the counter change only when start succeeds.
                        runCatching { check(recorder.startMessage()) { I18n.t("无法开始录音") } }
                            .onSuccess {
                                // The counter restarts at 0 here, so each new recording label
                                // begins at 0s.
                                recording.value = true
                                recordSeconds.intValue = 0
                                error.value = null
                            }
                            .onFailure { error.value = it.message ?: I18n.t("无法开始录音") }
                    } else {
                        micPermission.launch(android.Manifest.permission.RECORD_AUDIO)
                    }
                }
            },
            modifier = Modifier.weight(1f),
            enabled = !sending.value && !sendingVoice.value,
            shape = RoundedCornerShape(14.dp)
        ) {
            if (recording.value) {
                // Shows the elapsed time from recordSeconds. This code only resets that counter to
                // 0 and never increments it.
                Text("⏹ " + I18n.t("停止并发送") + "  ${recordSeconds.intValue}s")
            } else {
                Text("🎙 " + I18n.t("录制语音留言"))
            }
        }
        // Cancel appears only while recording. It discards the audio without uploading, resets the
        // counter and leaves any earlier error as it is.
        if (recording.value) {
            TextButton(
                onClick = {
                    recorder.discard()
                    recording.value = false
                    recordSeconds.intValue = 0
                }
            ) { Text(I18n.t("取消"), color = colors.muted, fontSize = 11.sp) }
        }
    }
    if (sendingVoice.value) {
        Spacer(Modifier.height(6.dp))
        Text(I18n.t("语音发送中…"), color = colors.muted, fontSize = 10.sp)
    }
    if (recording.value) {
        Spacer(Modifier.height(6.dp))
        Text(
            I18n.t("正在录音，最长 60 秒；再点一次停止并发送。"),
            color = colors.danger,
            fontSize = 10.sp
        )
    }
    Spacer(Modifier.height(8.dp))
    if (sendError != null) {
        // Shows the last failure from either the text or the voice path, or a start failure.
        Text(sendError, color = colors.danger, fontSize = 11.sp)
        Spacer(Modifier.height(6.dp))
    }
    TextButton(onClick = onBack, modifier = Modifier.fillMaxWidth()) { Text(I18n.t("返回"), color = colors.muted) }
}
