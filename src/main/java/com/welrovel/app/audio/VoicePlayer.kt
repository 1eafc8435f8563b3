package com.welrovel.app.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.ToneGenerator
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.welrovel.app.analytics.Analytics
import com.welrovel.app.data.VoiceRepository
import com.welrovel.app.data.VoiceSlot
import com.welrovel.app.engine.LockReason

import java.io.File

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Plays a voice slot. [playSlot] returns false when no file is recorded for the slot or
 * playback cannot start. Playback uses the application context and a main-looper handler.
 */
object VoicePlayer {

    private const val TAG = "VoicePlayer"
    private const val REPEAT_GAP_MS = 700L

    private val _playingKey = MutableStateFlow<String?>(null)

    /** Key of the slot currently playing, or null. */
    val playingKey: StateFlow<String?> = _playingKey.asStateFlow()

    /**
     * Start playing [slot] if a non-empty recording exists. [repeat] plays the clip that many
     * times, with a short gap between plays.
     * Returns true when playback started.
     */
    fun playSlot(
        context: Context,
        slot: VoiceSlot,
        useAlarmChannel: Boolean = false,
        repeat: Int = 1,
    ): Boolean {
        val file = VoiceRepository(context).fileFor(slot)
        if (!file.exists() || file.length() <= 0L) return false
        return playFile(context, file, slot.key, useAlarmChannel, repeat)
    }

    /**
     * Gate takeover cue. It uses the user's slot recording when present, and falls back to a
     * short built-in tone otherwise.
     */
    fun playLockCue(
        context: Context,
        reason: LockReason?,
        useAlarmChannel: Boolean,
        repeat: Int = 1,
    ): Boolean {
        // A caller awaiting completion owns playback, so the cue never interrupts it.
        if (completion != null) return false
        val slot = when (reason) {
            LockReason.BEDTIME -> VoiceSlot.BEDTIME
            LockReason.APP_LIMIT -> VoiceSlot.APP_LIMIT
            else -> VoiceSlot.TIME_UP
        }
        if (playSlot(context, slot, useAlarmChannel, repeat)) return true
        // Clears any player or tone left from the failed slot attempt before the fallback beep.
        stop()
        return runCatching {
            val streamType = if (useAlarmChannel) AudioManager.STREAM_ALARM else AudioManager.STREAM_MUSIC
            val generator = ToneGenerator(streamType, 65)
            tone = generator
            val started = generator.startTone(ToneGenerator.TONE_PROP_BEEP, 350)
            // Releases the tone 100 ms after the 350 ms beep ends. The identity check keeps a
            // newer tone alive.
            handler.postDelayed({ if (tone === generator) finish(false) }, 450L)
            started
        }.getOrDefault(false)
    }

    /**
     * Play a recording and wait until it reaches its natural end, or until a safety timeout
     * passes if Android returns no callback.
     */
    suspend fun playMessage(context: Context, file: File, key: String): Boolean {
        val result = CompletableDeferred<Boolean>()
        if (!playFile(context, file, key) { result.complete(it) }) return false
        return try {
            // After 125 s with no callback, the wait gives up and reports false.
            withTimeoutOrNull(125_000L) { result.await() } ?: false
        } finally {
            // Runs on timeout or cancellation too, so the player and audio focus are always
            // released.
            if (_playingKey.value == key) stop()
        }
    }

    /** Stop playback unless a caller is waiting for its completion. */
    fun stopCue() {
        if (completion == null) stop()
    }

    /**
     * Play an arbitrary recording file. Returns true when playback started.
     */
    fun playFile(
        context: Context,
        file: File,
        key: String,
        useAlarmChannel: Boolean = false,
        repeat: Int = 1,
        onFinished: ((Boolean) -> Unit)? = null,
    ): Boolean {
        // Refuses to replace playback whose completion someone is still awaiting.
        if (completion != null) return false
        if (!file.exists()) return false

        // Must run before assigning completion, because stop() invokes and clears the current
        // callback with false.
        stop() // one clip at a time / release any prior player
        completion = onFinished
        // A repeat of zero or less still plays once.
        repeatsLeft = repeat.coerceAtLeast(1)
        val appContext = context.applicationContext
        val attrs = AudioAttributes.Builder()
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .setUsage(
                if (useAlarmChannel) AudioAttributes.USAGE_ALARM else AudioAttributes.USAGE_MEDIA
            )
            .build()
        audioManager = appContext.getSystemService(AudioManager::class.java)
        val focusGain = if (useAlarmChannel) {
            AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
        } else {
            AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE
        }
        val request = AudioFocusRequest.Builder(focusGain)
            .setAudioAttributes(attrs)
            .setWillPauseWhenDucked(false)
            .build()
        // The focus result is ignored, so playback proceeds even when focus is denied.
        runCatching { audioManager?.requestAudioFocus(request) }
        focusRequest = request

        return try {
            val mp = MediaPlayer()
            player = mp
            mp.setAudioAttributes(attrs)
            mp.setDataSource(file.absolutePath)
            mp.setOnCompletionListener {
                // With repeat = 3, this listener restarts the clip twice and the third end calls
                // finish(true).
                val left = repeatsLeft
                if (left > 1) {
                    // Play the clip again shortly after the previous pass ends.
                    repeatsLeft = left - 1
                    handler.postDelayed({ runCatching { player?.seekTo(0); player?.start() } }, REPEAT_GAP_MS)
                } else {
                    finish(true)
                }
            }
            mp.setOnErrorListener { _, what, extra ->
                Log.w(TAG, "playback error what=$what extra=$extra")
                finish(false)
                // Returning true marks the error handled, so no completion callback follows.
                true
            }
            mp.prepare()
            mp.start()
            player = mp
            _playingKey.value = key
            Analytics.log("voice_play", mapOf("slot" to key))
            true
        } catch (t: Throwable) {
            Log.w(TAG, "cannot play ${file.name}", t)
            Analytics.log("voice_play_fail", mapOf("slot" to key))
            // onFinished still receives false here, before this method returns false.
            finish(false)
            false
        }
    }

    /** Stop any in-progress playback. */
    fun stop() {
        // Drops any pending repeat restart or tone release.
        handler.removeCallbacksAndMessages(null)
        runCatching { if (player?.isPlaying == true) player?.stop() }
        finish(false)
    }

    private fun finish(success: Boolean) {
        // The callback is taken and cleared first, then invoked last after all state is reset, so
        // it may start new playback.
        val callback = completion
        completion = null
        tone?.release()
        tone = null
        handler.removeCallbacksAndMessages(null)
        runCatching { player?.release() }
        player = null
        _playingKey.value = null
        val manager = audioManager
        val request = focusRequest
        focusRequest = null
        if (manager != null && request != null) {
            runCatching { manager.abandonAudioFocusRequest(request) }
        }
        audioManager = null
        callback?.invoke(success)
    }

    /** Handler on the main looper. */
    private val handler = Handler(Looper.getMainLooper())
    private var completion: ((Boolean) -> Unit)? = null
    private var player: MediaPlayer? = null
    private var audioManager: AudioManager? = null
    private var focusRequest: AudioFocusRequest? = null
    private var tone: ToneGenerator? = null
    private var repeatsLeft = 1
}
