package com.welrovel.app.util

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager

/**
 * Pauses other apps' media while the lock shows by holding audio focus, as VoicePlayer requests it
 * for its clips; players pause when they lose focus. Touched on the main thread only.
 */
object LockAudioSilencer {
    private var focusRequest: AudioFocusRequest? = null
    // False once another app has taken focus back.
    private var focusHeld = false

    /**
     * [force] requests focus again even while this app holds it, which pauses an app that has just
     * come up (the first lock, a new app in front). Without it focus is requested only when not
     * held, so the per-update calls stay cheap.
     */
    fun pauseForLock(context: Context, force: Boolean = true) {
        if (!force && focusHeld) return
        val am = context.applicationContext.getSystemService(AudioManager::class.java) ?: return
        val request = focusRequest ?: AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build()
            )
            .setOnAudioFocusChangeListener { change ->
                if (change == AudioManager.AUDIOFOCUS_LOSS) focusHeld = false
            }
            .build()
            .also { focusRequest = it }
        focusHeld = runCatching { am.requestAudioFocus(request) }
            .getOrDefault(AudioManager.AUDIOFOCUS_REQUEST_FAILED) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
    }

    /** Gives focus back, so the paused apps may resume. */
    fun release(context: Context) {
        val request = focusRequest ?: return
        focusRequest = null
        focusHeld = false
        val am = context.applicationContext.getSystemService(AudioManager::class.java) ?: return
        runCatching { am.abandonAudioFocusRequest(request) }
    }
}
