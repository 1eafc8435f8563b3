/*
 * Records mono AAC audio at 44.1 kHz and 64 kbps into MPEG-4 files in the app cache directory with
 * one MediaRecorder. Slot recordings stop at 30 seconds, while message recordings have no cap. The
 * recorder, pendingFile and startedAt fields hold the single active session. Each start first
 * discards any running session, and stop or stopMessage ends it and returns the file with a
 * wall-clock duration.
 */
package com.welrovel.app.audio

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import android.os.SystemClock
import android.util.Log
import com.welrovel.app.data.VoiceSlot
import java.io.File

/**
 * 用 MediaRecorder 录制 m4a(AAC) 语音文件到缓存目录,默认时长上限 30s。
 */
class VoiceRecorder(private val context: Context) {

    data class Recording(
        val file: File,
        val durationMs: Int,
    )

    private var recorder: MediaRecorder? = null
    private var pendingFile: File? = null
    private var startedAt: Long = 0L

    val isRecording: Boolean get() = recorder != null

    fun start(slot: VoiceSlot): Boolean {
        // Ends any running session and deletes its file, so an unfinished earlier recording is
        // lost.
        discard()
        val out = File(context.cacheDir, "voice_${slot.key}_${System.currentTimeMillis()}.m4a")
        return startFile(out)
    }

    fun startMessage(): Boolean {
        discard()
        val out = File(context.cacheDir, "voice_msg_${System.currentTimeMillis()}.m4a")
        // 消息录音不设时长上限。
        return startFile(out, maxDurationMs = 0)
    }

    /**
     * A maxDurationMs of zero or less skips setMaxDuration, so the recording has no length limit.
     */
    private fun startFile(out: File, maxDurationMs: Int = 30_000): Boolean {
        val mr = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context) else @Suppress("DEPRECATION") MediaRecorder()
        return try {
            // MediaRecorder needs the source, then the format, then the encoder, and the output
            // file before prepare; a wrong order throws and goes to the catch block.
            mr.setAudioSource(MediaRecorder.AudioSource.MIC)
            mr.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            mr.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            mr.setAudioChannels(1)
            mr.setAudioSamplingRate(44100)
            mr.setAudioEncodingBitRate(64000)
            if (maxDurationMs > 0) mr.setMaxDuration(maxDurationMs)
            mr.setOutputFile(out.absolutePath)
            mr.prepare()
            mr.start()
            // These fields are set only after start succeeds, so a failure leaves isRecording
            // false.
            recorder = mr
            pendingFile = out
            startedAt = SystemClock.elapsedRealtime()
            true
        } catch (t: Throwable) {
            Log.w("VoiceRecorder", "start failed", t)
            runCatching { mr.release() }
            out.delete()
            recorder = null
            pendingFile = null
            false
        }
    }

    fun amplitude(): Int {
        return runCatching { recorder?.maxAmplitude ?: 0 }.getOrDefault(0)
    }

    /**
     * Wall-clock time since start, not audio length: started at 10000 and read at 12500 gives
     * 2500.
     */
    fun elapsedMs(): Int = if (recorder == null) 0 else (SystemClock.elapsedRealtime() - startedAt).toInt()

    /** 停止录音,返回录音文件;若出错返回 null 并清理临时文件。 */
    fun stop(): Recording? {
        val mr = recorder ?: return null
        val f = pendingFile
        // Read before recorder is cleared, because elapsedMs returns 0 once recorder is null;
        // clearing before stop leaves the object idle even if stop throws.
        val dur = elapsedMs()
        recorder = null
        pendingFile = null
        return try {
            mr.stop()
            mr.release()
            if (f != null) Recording(file = f, durationMs = dur) else null
        } catch (t: Throwable) {
            Log.w("VoiceRecorder", "stop failed", t)
            runCatching { mr.release() }
            f?.delete()
            null
        }
    }

    fun stopMessage(): RecordedVoice? {
        val mr = recorder ?: return null
        val f = pendingFile ?: return null
        val durationMs = elapsedMs().toLong()
        recorder = null
        pendingFile = null
        return try {
            mr.stop()
            mr.release()
            RecordedVoice(file = f, durationMs = durationMs)
        } catch (t: Throwable) {
            Log.w("VoiceRecorder", "stop message failed", t)
            runCatching { mr.release() }
            f.delete()
            null
        }
    }

    fun discard() {
        // On failure stop has already deleted the file; this deletes it after a successful stop.
        val rec = stop() ?: return
        runCatching { rec.file.delete() }
    }
}
