/*
 * Lets the user leave a message for a parent as typed text or as a voice recording, handing the
 * actual sending to the two callbacks supplied by the caller. Voice flows from the record button
 * through a microphone permission check to startRecording, which sets recording and so starts the
 * per-second counter effect. Either a tap or the 60-second limit ends in stopAndSendVoice, which
 * passes the file to onSendVoice. The sending and sendingVoice flags disable both send buttons
 * until the caller's completion callback resets them, and a disposal effect discards any recording
 * still open when the screen leaves composition.
 */
package com.welrovel.app.ui.screens

import android.Manifest
import android.content.pm.PackageManager
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.welrovel.app.audio.RecordedVoice
import com.welrovel.app.audio.VoiceRecorder
import com.welrovel.app.i18n.I18n
import com.welrovel.app.ui.components.AppCard
import com.welrovel.app.ui.components.AppPage
import com.welrovel.app.ui.theme.LocalWelroVelColors
import kotlinx.coroutines.delay

/**
 * Each callback gets the payload plus a completion function taking a success flag and an optional
 * error message. The screen clears its sending flag only inside that function, so a caller that
 * never invokes it leaves both send buttons disabled.
 */
@Composable
fun LeaveMessageScreen(
    onBack: () -> Unit,
    onSend: (String, (Boolean, String?) -> Unit) -> Unit,
    onSendVoice: (RecordedVoice, (Boolean, String?) -> Unit) -> Unit,
) {
    val colors = LocalWelroVelColors.current
    var text by remember { mutableStateOf("") }
    var sending by remember { mutableStateOf(false) }
    var sendingVoice by remember { mutableStateOf(false) }
    var recording by remember { mutableStateOf(false) }
    var recordSeconds by remember { mutableIntStateOf(0) }
    // A null error hides the error line; any non-null value is shown above the record button.
    var error by remember { mutableStateOf<String?>(null) }
    val context = LocalContext.current
    // Remembered without keys, so one recorder instance lasts for the whole time the screen is in
    // composition.
    val recorder = remember { VoiceRecorder(context) }

    // Setting recording to true changes the key of the counter effect below, which starts the
    // seconds loop.
    fun startRecording() {
        error = null
        if (recorder.startMessage()) {
            recording = true
            recordSeconds = 0
        } else {
            error = I18n.t("无法开始录音，请稍后再试")
        }
    }

    fun stopAndSendVoice() {
        // Guards against a second stop, for example a tap landing just as the 60-second auto-send
        // fires; whichever call comes second returns here because recording is already false.
        if (!recording) return
        // Cleared before stopping the recorder so the counter loop exits at its next check instead
        // of counting on.
        recording = false
        val voice = recorder.stopMessage()
        // A null result from stopMessage is reported as a recording that was too short, and
        // nothing is sent.
        if (voice == null) {
            error = I18n.t("录音太短，请再试一次")
            return
        }
        sendingVoice = true
        // On success a toast is shown and the screen navigates back. On failure the caller's
        // message, or a default one, is shown and the recorded file is deleted, so a retry needs a
        // new recording.
        onSendVoice(voice) { success, message ->
            sendingVoice = false
            if (success) {
                Toast.makeText(context, I18n.t("语音已发送给家长"), Toast.LENGTH_SHORT).show()
                onBack()
            } else {
                error = message ?: I18n.t("语音发送失败")
                voice.file.delete()
            }
        }
    }

    // Discards without sending; because recording turns false, the counter effect restarts and
    // returns at once.
    fun cancelRecording() {
        recording = false
        recordSeconds = 0
        recorder.discard()
    }

    // Used only when the permission is not yet held; a grant starts recording straight away, so no
    // second tap is needed.
    val micPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            startRecording()
        } else {
            error = I18n.t("需要麦克风权限才能录音")
        }
    }

    // Counts recording seconds and sends automatically after 60 seconds.
    LaunchedEffect(recording) {
        // The effect restarts whenever recording changes, and a run started with recording false
        // does nothing.
        if (!recording) return@LaunchedEffect
        recordSeconds = 0
        while (recording) {
            delay(1000)
            // Covers the gap between recording turning false and recomposition cancelling this
            // coroutine, so a stopped recording does not gain an extra second.
            if (!recording) break
            recordSeconds += 1
            // One tick per 1000 ms, so the sixtieth tick gives recordSeconds 60 and the message is
            // sent without a tap.
            if (recordSeconds >= 60) {
                stopAndSendVoice()
                break
            }
        }
    }

    // Drops any unfinished recording when the screen leaves composition.
    DisposableEffect(Unit) {
        // Runs on disposal whether or not a recording is in progress.
        onDispose { recorder.discard() }
    }

    AppPage(I18n.t("给家长留言"), onBack) {
        Spacer(Modifier.height(14.dp))
        AppCard {
            Text(
                I18n.t("可发文字，也可录一段语音给家长。"),
                color = colors.muted,
                fontSize = 10.sp,
                fontWeight = FontWeight.Normal,
            )
            Spacer(Modifier.height(9.dp))
            error?.let {
                Text(it, color = colors.danger, fontWeight = FontWeight.Normal, fontSize = 10.sp)
                Spacer(Modifier.height(8.dp))
            }
            // While recording, a tap stops and sends. Otherwise it starts recording at once if the
            // microphone permission is already granted, or asks for it through the launcher. The
            // button is disabled while either kind of send is in flight.
            OutlinedButton(
                onClick = {
                    if (recording) {
                        stopAndSendVoice()
                    } else if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                        startRecording()
                    } else {
                        micPermission.launch(Manifest.permission.RECORD_AUDIO)
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(76.dp),
                shape = RoundedCornerShape(11.dp),
                enabled = !sending && !sendingVoice,
                colors = ButtonDefaults.outlinedButtonColors(
                    containerColor = if (recording) colors.primary else Color.White,
                    contentColor = if (recording) colors.onPrimary else colors.onSurface,
                ),
                border = BorderStroke(1.dp, if (recording) colors.primary else colors.line),
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // sendingVoice is checked first, so the in-flight label replaces the recording
                    // label; recordSeconds fills the {0} placeholder.
                    Text(
                        when {
                            sendingVoice -> I18n.t("语音发送中...")
                            recording -> I18n.t("录音中 {0} 秒，点击发送", recordSeconds)
                            else -> I18n.t("按下录音给家长")
                        },
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Normal,
                    )
                    Text(
                        if (recording) I18n.t("点击下方按钮结束并发送") else I18n.t("可录制 3～60 秒家长留言"),
                        color = if (recording) colors.onPrimary else colors.muted,
                        fontWeight = FontWeight.Normal,
                        fontSize = 10.sp,
                    )
                }
            }
            // The cancel and send pair appears only while recording; this send button goes through
            // the same stopAndSendVoice guard as the large button.
            if (recording) {
                Spacer(Modifier.height(8.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    OutlinedButton(
                        onClick = { cancelRecording() },
                        modifier = Modifier
                            .weight(1f)
                            .heightIn(min = 36.dp),
                        shape = RoundedCornerShape(9.dp),
                        border = BorderStroke(1.dp, colors.line),
                    ) {
                        Text(I18n.t("取消"), fontSize = 10.sp, fontWeight = FontWeight.Normal)
                    }
                    Button(
                        onClick = { stopAndSendVoice() },
                        modifier = Modifier
                            .weight(1f)
                            .heightIn(min = 36.dp),
                        shape = RoundedCornerShape(9.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = colors.primary, contentColor = colors.onPrimary),
                    ) {
                        Text(I18n.t("发送语音"), fontSize = 10.sp, fontWeight = FontWeight.Normal)
                    }
                }
            }
            Spacer(Modifier.height(10.dp))
            // Any edit clears the current error, including one left over from a failed voice send.
            OutlinedTextField(
                value = text,
                onValueChange = { text = it; error = null },
                modifier = Modifier.fillMaxWidth(),
                minLines = 5,
                shape = RoundedCornerShape(11.dp),
                placeholder = { Text(I18n.t("文字留言：比如 Mia 今天做得很好...")) },
                colors = OutlinedTextFieldDefaults.colors(
                    focusedBorderColor = colors.primary,
                    unfocusedBorderColor = colors.line,
                    focusedContainerColor = Color.White,
                    unfocusedContainerColor = Color.White,
                    focusedTextColor = colors.onSurface,
                    unfocusedTextColor = colors.onSurface,
                    cursorColor = colors.primary,
                ),
            )
            Spacer(Modifier.height(10.dp))
            // Blank text, meaning empty or whitespace only, shows an error and is not sent; other
            // text is passed exactly as typed. On failure the text stays in the field for a retry.
            Button(
                onClick = {
                    if (text.isBlank()) {
                        error = I18n.t("请输入留言内容")
                    } else {
                        sending = true
                        onSend(text) { success, message ->
                            sending = false
                            if (success) {
                                Toast.makeText(context, I18n.t("留言已发送给家长"), Toast.LENGTH_SHORT).show()
                                onBack()
                            } else {
                                error = message ?: I18n.t("留言发送失败")
                            }
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !sending && !sendingVoice,
                shape = RoundedCornerShape(11.dp),
                colors = ButtonDefaults.buttonColors(containerColor = colors.primary, contentColor = colors.onPrimary),
            ) {
                // The label changes only for text sends; a voice send disables this button but
                // leaves its label unchanged.
                Text(if (sending) I18n.t("发送中...") else I18n.t("发送给家长"), fontWeight = FontWeight.Normal, fontSize = 10.sp)
            }
        }
        Spacer(Modifier.height(10.dp))
        Text(
            I18n.t("留言不需要 PIN，也不会解除锁定；语音和文字都只发给绑定家长。"),
            modifier = Modifier.padding(horizontal = 4.dp),
            color = colors.muted,
            fontSize = 10.sp,
            fontWeight = FontWeight.Normal,
        )
    }
}
