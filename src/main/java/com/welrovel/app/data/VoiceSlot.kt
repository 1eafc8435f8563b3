package com.welrovel.app.data

/**
 * Ses dilimleri; her dilimin [key] değeri dosya adında ve DataStore anahtarlarında kullanılır.
 */
enum class VoiceSlot(val key: String) {
    /**
     * Keys are stored in file names and preferences; renaming one orphans existing clips.
     */
    ADVANCE("advance"),

    TIME_UP("time_up"),

    BEDTIME("bedtime"),

    APP_LIMIT("app_limit"),
    ;

    companion object {
        /**
         * Null or unknown keys yield null.
         */
        fun fromKey(key: String?): VoiceSlot? = entries.find { it.key == key }
    }
}
