/*
 * Keeps one audio clip per VoiceSlot as an .m4a file in the app's private files directory, with
 * each clip's duration and recording time stored in a preferences DataStore. save moves a
 * temporary recording into place and writes metadata only after the copy succeeds. delete and
 * deleteAll remove the files first, then the metadata. clips joins both sources, so a slot is
 * listed only when it has a stored duration and a non-empty file.
 */
package com.welrovel.app.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import java.io.File
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Declared at top level so every repository instance shares the one DataStore for this name.
 */
private val Context.voiceStore by preferencesDataStore(name = "time_promise_voice")

/**
 * Ses klipleri. Dosyalar private filesDir/voice/ altında tutulur; süre ve kayıt zamanı
 * DataStore'da saklanır.
 */
class VoiceRepository(private val context: Context) {

    private object Keys {
        /**
         * Keys are derived from slot.key, so ADVANCE maps to "recorded_at_advance" and
         * "duration_advance".
         */
        fun recordedAt(slot: VoiceSlot) = longPreferencesKey("recorded_at_${slot.key}")
        fun duration(slot: VoiceSlot) = intPreferencesKey("duration_${slot.key}")
    }

    // mkdirs runs on every call, so the directory exists before any path under it is used.
    fun voiceDir(): File = File(context.filesDir, "voice").apply { mkdirs() }

    fun fileFor(slot: VoiceSlot): File = File(voiceDir(), "${slot.key}.m4a")

    fun hasClip(slot: VoiceSlot): Boolean = fileFor(slot).isUsable()

    /** Geçici kaydı yerleşik dosyanın yerine koyar; ardından meta bilgileri yazar. */
    suspend fun save(slot: VoiceSlot, tempFile: File, durationMs: Int): Boolean {
        if (!tempFile.exists()) return false
        val target = fileFor(slot)
        // Any exception during the copy or delete turns into false, and then no metadata is
        // written.
        val ok = runCatching {
            if (target.exists()) target.delete()
            tempFile.copyTo(target, overwrite = true)
            tempFile.delete()
            true
        }.getOrDefault(false)
        if (!ok) return false
        context.voiceStore.edit {
            it[Keys.duration(slot)] = durationMs
            it[Keys.recordedAt(slot)] = System.currentTimeMillis()
        }
        return true
    }

    suspend fun delete(slot: VoiceSlot) {
        runCatching { fileFor(slot).delete() }
        context.voiceStore.edit {
            it.remove(Keys.duration(slot))
            it.remove(Keys.recordedAt(slot))
        }
    }

    /** Yalnızca gerçekten var olan (boş olmayan) dosyaları tanımlı sayar. */
    private fun File.isUsable(): Boolean = exists() && length() > 0

    /**
     * Tüm ses klipleri: süresi kayıtlı ve dosyası kullanılabilir olan dilimler,
     * dilime göre eşlenmiş.
     */
    val clips: Flow<Map<VoiceSlot, VoiceClip>> =
        context.voiceStore.data.map { prefs ->
            VoiceSlot.entries.mapNotNull { slot ->
                val duration = prefs[Keys.duration(slot)] ?: return@mapNotNull null
                // The flow re-emits only when preferences change, so a file that is removed later
                // shows up only on the next preferences change.
                if (!fileFor(slot).isUsable()) return@mapNotNull null
                VoiceClip(
                    slot = slot,
                    durationMs = duration,
                    recordedAt = prefs[Keys.recordedAt(slot)] ?: 0L,
                )
            }.associateBy { it.slot }
        }

    /** Tüm ses dosyalarını ve meta bilgilerini siler. */
    suspend fun deleteAll() {
        // listFiles can return null, which skips the loop. Every file in the directory is removed,
        // not just the slot files.
        runCatching { voiceDir().listFiles()?.forEach { it.delete() } }
        context.voiceStore.edit { prefs ->
            VoiceSlot.entries.forEach { slot ->
                prefs.remove(Keys.duration(slot))
                prefs.remove(Keys.recordedAt(slot))
            }
        }
    }
}
