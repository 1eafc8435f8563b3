/*
 * Stores the app's settings in a Preferences DataStore and exposes them as a Flow of AppSettings,
 * filling in defaults for any missing key. Each suspend setter makes one atomic edit to that
 * store. PINs and recovery codes are saved as a random 16-byte salt plus a PBKDF2-HMAC-SHA256
 * string "pbkdf2$iterations$hash". Verification also accepts older plain salted SHA-256 hashes.
 * Per-account parent PINs share one JSON string, capped at the ten most recent. Callers read a
 * snapshot from settings and pass it to verifyPin or verifyRecoveryCode, which check it without
 * touching the store.
 */
package com.welrovel.app.data

import android.content.Context
import android.util.Base64
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.welrovel.app.util.LocaleHelper
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import org.json.JSONObject

/**
 * The delegate gives one DataStore per process for the file "time_promise_settings"; every method
 * here reads and writes through it.
 */
internal val Context.welroVelStore by preferencesDataStore(name = "time_promise_settings")

class SettingsRepository(private val context: Context) {

    // The string names are what is persisted; renaming one makes existing stored values
    // unreadable, so the flow falls back to defaults.
    private object Keys {
        val PIN_HASH = stringPreferencesKey("pin_hash")
        val PIN_SALT = stringPreferencesKey("pin_salt")
        val RECOVERY_HASH = stringPreferencesKey("recovery_hash")
        val RECOVERY_SALT = stringPreferencesKey("recovery_salt")
        val BIOMETRIC = booleanPreferencesKey("biometric_enabled")
        val ONBOARDING = booleanPreferencesKey("onboarding_done")
        val THEME = stringPreferencesKey("theme_mode")
        val LANGUAGE = stringPreferencesKey("app_language")
        val HIDDEN = booleanPreferencesKey("hidden_mode")
        val LIMIT_MODE = stringPreferencesKey("limit_mode")
        val WEEKDAY = intPreferencesKey("weekday_limit")
        val WEEKEND = intPreferencesKey("weekend_limit")
        val SESSIONS_PER_DAY = intPreferencesKey("sessions_per_day")
        val MINUTES_PER_SESSION = intPreferencesKey("minutes_per_session")
        val WEEKEND_SESSIONS_PER_DAY = intPreferencesKey("weekend_sessions_per_day")
        val WEEKEND_MINUTES_PER_SESSION = intPreferencesKey("weekend_minutes_per_session")
        val BREAK_MINUTES = intPreferencesKey("break_minutes")
        val PLAY_START_ENABLED = booleanPreferencesKey("play_start_enabled")
        val PLAY_START = intPreferencesKey("play_start_minutes")
        val WEEKEND_PLAY_START = intPreferencesKey("weekend_play_start_minutes")
        val BEDTIME_ENABLED = booleanPreferencesKey("bedtime_enabled")
        val BEDTIME_START = intPreferencesKey("bedtime_start")
        val BEDTIME_END = intPreferencesKey("bedtime_end")
        val VOICE_PLAY_WHEN_SILENT = booleanPreferencesKey("voice_play_when_silent")
        val HARDENING_ENABLED = booleanPreferencesKey("hardening_enabled")
        // Per-package limits, stored as a string set of "pkg|minutes" entries.
        val APP_LIMITS = stringSetPreferencesKey("app_limits")
        // Account-scoped parent PIN entries, stored as a JSON object keyed by account id.
        val PARENT_PINS = stringPreferencesKey("parent_pins_json")
    }

    // Maps each stored snapshot to AppSettings. Weekend session counts, session lengths and play
    // start fall back to the weekday stored value before the hard default, so sessions_per_day=3
    // with no weekend key gives weekendSessionsPerDay 3.
    val settings: Flow<AppSettings> = context.welroVelStore.data.map { preferences ->
        AppSettings(
            pinHash = preferences[Keys.PIN_HASH] ?: "",
            pinSalt = preferences[Keys.PIN_SALT] ?: "",
            recoveryHash = preferences[Keys.RECOVERY_HASH] ?: "",
            recoverySalt = preferences[Keys.RECOVERY_SALT] ?: "",
            biometricEnabled = preferences[Keys.BIOMETRIC] ?: true,
            onboardingDone = preferences[Keys.ONBOARDING] ?: false,
            themeMode = runCatching {
                // valueOf throws on a name that is not an enum constant, so an unknown stored
                // theme reads as KIDS instead of failing the flow.
                ThemeMode.valueOf(preferences[Keys.THEME] ?: ThemeMode.KIDS.name)
            }.getOrDefault(ThemeMode.KIDS),
            language = runCatching { AppLanguage.valueOf(preferences[Keys.LANGUAGE] ?: AppLanguage.SYSTEM.name) }
                .getOrDefault(AppLanguage.SYSTEM),
            hiddenMode = preferences[Keys.HIDDEN] ?: false,
            limitMode = runCatching {
                // Same guard: an unrecognised stored mode name falls back to TOTAL.
                LimitMode.valueOf(preferences[Keys.LIMIT_MODE] ?: LimitMode.TOTAL.name)
            }.getOrDefault(LimitMode.TOTAL),
            weekdayLimitMinutes = preferences[Keys.WEEKDAY] ?: 120,
            weekendLimitMinutes = preferences[Keys.WEEKEND] ?: 180,
            sessionsPerDay = preferences[Keys.SESSIONS_PER_DAY] ?: 2,
            minutesPerSession = preferences[Keys.MINUTES_PER_SESSION] ?: 20,
            weekendSessionsPerDay = preferences[Keys.WEEKEND_SESSIONS_PER_DAY]
                ?: preferences[Keys.SESSIONS_PER_DAY]
                ?: 2,
            weekendMinutesPerSession = preferences[Keys.WEEKEND_MINUTES_PER_SESSION]
                ?: preferences[Keys.MINUTES_PER_SESSION]
                ?: 20,
            breakMinutes = preferences[Keys.BREAK_MINUTES] ?: 10,
            playStartEnabled = preferences[Keys.PLAY_START_ENABLED] ?: false,
            playStartMinutes = preferences[Keys.PLAY_START] ?: 480,
            weekendPlayStartMinutes = preferences[Keys.WEEKEND_PLAY_START]
                ?: preferences[Keys.PLAY_START]
                ?: 480,
            bedtimeEnabled = preferences[Keys.BEDTIME_ENABLED] ?: true,
            bedtimeStartMinutes = preferences[Keys.BEDTIME_START] ?: 21 * 60 + 30,
            bedtimeEndMinutes = preferences[Keys.BEDTIME_END] ?: 7 * 60,
            voicePlayWhenSilent = preferences[Keys.VOICE_PLAY_WHEN_SILENT] ?: false,
            hardeningEnabled = preferences[Keys.HARDENING_ENABLED] ?: false,
            appLimits = parseAppLimits(preferences[Keys.APP_LIMITS]),
            parentPins = parseParentPins(preferences[Keys.PARENT_PINS]),
        )
    }

    // Sets the global PIN; each call draws a fresh salt, so saving the same PIN twice stores
    // different hashes.
    suspend fun setPin(pin: String) {
        val salt = ByteArray(16)
        SecureRandom().nextBytes(salt)
        // Salt and hash are written in one edit so a reader never sees a salt paired with the
        // wrong hash.
        context.welroVelStore.edit {
            it[Keys.PIN_SALT] = Base64.encodeToString(salt, Base64.NO_WRAP)
            it[Keys.PIN_HASH] = hashPin(pin, salt)
        }
    }

    // A blank account id sets the global PIN instead. Otherwise any earlier entry for that account
    // is replaced, stamped with the current time, and only the ten newest survive. An eleventh
    // account therefore pushes out the one with the oldest updatedAt.
    suspend fun setParentPin(accountId: String, pin: String) {
        if (accountId.isBlank()) {
            setPin(pin)
            return
        }
        val salt = ByteArray(16)
        SecureRandom().nextBytes(salt)
        val encodedSalt = Base64.encodeToString(salt, Base64.NO_WRAP)
        // The 120,000-iteration hash is computed before the edit block, so the slow derivation
        // runs outside the store's write transaction.
        val hash = hashPin(pin, salt)
        context.welroVelStore.edit {
            // The current list is re-read inside the edit, so the replacement is based on the
            // stored value at write time.
            val next = parseParentPins(it[Keys.PARENT_PINS])
                .filterNot { entry -> entry.accountId == accountId }
                .toMutableList()
            next.add(ParentPinEntry(accountId, encodedSalt, hash, System.currentTimeMillis()))
            // Entries with a missing "at" parse as 0, so they sort last and are the first to be
            // dropped by take.
            it[Keys.PARENT_PINS] = encodeParentPins(next.sortedByDescending { entry -> entry.updatedAt }.take(MAX_PARENT_PINS))
        }
    }

    // Drops parent PIN entries whose account is not in activeAccountIds; an empty collection
    // removes them all. The global PIN is not touched.
    suspend fun synchronizeParentPins(activeAccountIds: Collection<String>) {
        val active = activeAccountIds.toSet()
        context.welroVelStore.edit {
            val entries = parseParentPins(it[Keys.PARENT_PINS])
            if (entries.isEmpty()) return@edit
            val filtered = entries.filter { entry -> entry.accountId in active }
            // The value is rewritten only when some entry was actually removed.
            if (filtered.size != entries.size) {
                it[Keys.PARENT_PINS] = encodeParentPins(filtered)
            }
        }
    }

    // Tries the global PIN first, then each parent entry until one matches. A salt that is not
    // valid Base64 counts as a mismatch. A wrong PIN with ten parent entries costs eleven PBKDF2
    // derivations.
    fun verifyPin(pin: String, settings: AppSettings): Boolean {
        if (settings.pinSalt.isNotBlank() && settings.pinHash.isNotBlank()) {
            // Base64.decode throws on malformed input; runCatching turns that into null.
            val salt = runCatching { Base64.decode(settings.pinSalt, Base64.NO_WRAP) }.getOrNull()
            if (salt != null && verifyHash(pin, salt, settings.pinHash)) return true
        }
        return settings.parentPins.any { entry ->
            val salt = runCatching { Base64.decode(entry.salt, Base64.NO_WRAP) }.getOrNull()
                ?: return@any false
            verifyHash(pin, salt, entry.hash)
        }
    }

    // True only when a global hash exists and lacks the "pbkdf2$" prefix, meaning it is a legacy
    // SHA-256 hash. An empty hash gives false. Parent and recovery hashes are not checked; setPin
    // writes the new format.
    fun needsPinUpgrade(settings: AppSettings): Boolean =
        settings.pinHash.isNotEmpty() && !settings.pinHash.startsWith("${PBKDF2_PREFIX}${SEPARATOR}")

    // Uses the same salt-and-PBKDF2 scheme as setPin, stored under separate recovery keys.
    suspend fun setRecoveryCode(code: String) {
        val salt = ByteArray(16)
        SecureRandom().nextBytes(salt)
        context.welroVelStore.edit {
            it[Keys.RECOVERY_SALT] = Base64.encodeToString(salt, Base64.NO_WRAP)
            it[Keys.RECOVERY_HASH] = hashPin(code, salt)
        }
    }

    // Returns false when no recovery code is stored; unlike verifyPin there is no fallback to
    // parent entries.
    fun verifyRecoveryCode(code: String, settings: AppSettings): Boolean {
        if (settings.recoverySalt.isBlank() || settings.recoveryHash.isBlank()) return false
        val salt = runCatching { Base64.decode(settings.recoverySalt, Base64.NO_WRAP) }.getOrNull()
            ?: return false
        return verifyHash(code, salt, settings.recoveryHash)
    }

    suspend fun setBiometricEnabled(enabled: Boolean) {
        context.welroVelStore.edit { it[Keys.BIOMETRIC] = enabled }
    }

    // Removes every key, including the PINs, recovery code and parent entries, so the flow then
    // emits defaults: onboarding false and biometric true.
    suspend fun clearAll() {
        context.welroVelStore.edit { it.clear() }
    }

    suspend fun setOnboardingDone(done: Boolean) {
        context.welroVelStore.edit { it[Keys.ONBOARDING] = done }
    }

    suspend fun setTheme(mode: ThemeMode) {
        context.welroVelStore.edit { it[Keys.THEME] = mode.name }
    }

    // LocaleHelper.save runs before the DataStore write; the language field in settings reads back
    // only the stored name.
    suspend fun setLanguage(language: AppLanguage) {
        LocaleHelper.save(context, language)
        context.welroVelStore.edit { it[Keys.LANGUAGE] = language.name }
    }

    suspend fun setHidden(hidden: Boolean) {
        context.welroVelStore.edit { it[Keys.HIDDEN] = hidden }
    }

    // Writes only the daily totals and bedtime fields. Limit mode, session, break and play-start
    // values keep their stored values.
    suspend fun setLimits(
        weekdayMinutes: Int,
        weekendMinutes: Int,
        bedtimeEnabled: Boolean,
        bedtimeStartMinutes: Int,
        bedtimeEndMinutes: Int,
    ) {
        context.welroVelStore.edit {
            it[Keys.WEEKDAY] = weekdayMinutes
            it[Keys.WEEKEND] = weekendMinutes
            it[Keys.BEDTIME_ENABLED] = bedtimeEnabled
            it[Keys.BEDTIME_START] = bedtimeStartMinutes
            it[Keys.BEDTIME_END] = bedtimeEndMinutes
        }
    }

    // Writes every RuleConfig field in one edit. A null appLimits leaves the stored per-app limits
    // as they are. Any map, even an empty one, replaces them.
    suspend fun setRuleConfig(config: RuleConfig, appLimits: Map<String, Int>? = null) {
        context.welroVelStore.edit {
            it[Keys.LIMIT_MODE] = config.limitMode.name
            it[Keys.WEEKDAY] = config.weekdayLimitMinutes
            it[Keys.WEEKEND] = config.weekendLimitMinutes
            it[Keys.SESSIONS_PER_DAY] = config.sessionsPerDay
            it[Keys.MINUTES_PER_SESSION] = config.minutesPerSession
            it[Keys.WEEKEND_SESSIONS_PER_DAY] = config.weekendSessionsPerDay
            it[Keys.WEEKEND_MINUTES_PER_SESSION] = config.weekendMinutesPerSession
            it[Keys.BREAK_MINUTES] = config.breakMinutes
            it[Keys.PLAY_START_ENABLED] = config.playStartEnabled
            it[Keys.PLAY_START] = config.playStartMinutes
            it[Keys.WEEKEND_PLAY_START] = config.weekendPlayStartMinutes
            it[Keys.BEDTIME_ENABLED] = config.bedtimeEnabled
            it[Keys.BEDTIME_START] = config.bedtimeStartMinutes
            it[Keys.BEDTIME_END] = config.bedtimeEndMinutes
            if (appLimits != null) {
                // Non-positive limits are dropped before encoding, so {"a":30,"b":0} is stored as
                // {"a|30"}.
                it[Keys.APP_LIMITS] = appLimits.filterValues { v -> v > 0 }
                    .map { (pkg, min) -> "$pkg|$min" }
                    .toSet()
            }
        }
    }

    suspend fun setVoicePlayWhenSilent(enabled: Boolean) {
        context.welroVelStore.edit { it[Keys.VOICE_PLAY_WHEN_SILENT] = enabled }
    }

    suspend fun setHardeningEnabled(enabled: Boolean) {
        context.welroVelStore.edit { it[Keys.HARDENING_ENABLED] = enabled }
    }

    // Replaces all per-app limits using the same "pkg|minutes" encoding and positive-only filter
    // as setRuleConfig.
    suspend fun setAppLimits(limits: Map<String, Int>) {
        context.welroVelStore.edit {
            it[Keys.APP_LIMITS] = limits.filterValues { v -> v > 0 }
                .map { (pkg, min) -> "$pkg|$min" }
                .toSet()
        }
    }

    // Splits at the last '|', so "com.x|45" gives "com.x" to 45, and a package containing '|'
    // still parses. When two entries share a package, the one iterated last wins.
    private fun parseAppLimits(raw: Set<String>?): Map<String, Int> {
        if (raw.isNullOrEmpty()) return emptyMap()
        return raw.mapNotNull { entry ->
            val separator = entry.lastIndexOf('|')
            // -1 means there is no separator, and 0 means the package name is empty; both entries
            // are skipped.
            if (separator <= 0) return@mapNotNull null
            val pkg = entry.substring(0, separator)
            val minutes = entry.substring(separator + 1).toIntOrNull() ?: return@mapNotNull null
            if (minutes <= 0) null else pkg to minutes
        }.toMap()
    }

    // Expects {"accountId":{"salt","hash","at"}}. Non-object items and entries missing a salt or
    // hash are skipped. Any JSON error yields an empty list, so setParentPin then overwrites a
    // malformed value with just the new entry.
    private fun parseParentPins(raw: String?): List<ParentPinEntry> {
        if (raw.isNullOrBlank()) return emptyList()
        return runCatching {
            val root = JSONObject(raw)
            root.keys().asSequence().mapNotNull { key ->
                val item = root.optJSONObject(key) ?: return@mapNotNull null
                val salt = item.optString("salt")
                val hash = item.optString("hash")
                // optString returns an empty string for a missing field, which this check rejects.
                if (salt.isBlank() || hash.isBlank()) return@mapNotNull null
                ParentPinEntry(
                    accountId = key,
                    salt = salt,
                    hash = hash,
                    updatedAt = item.optLong("at", 0L),
                )
            }.toList()
        }.getOrDefault(emptyList())
    }

    // Account ids become the JSON keys, so two entries with the same id would collapse to the
    // later one; setParentPin removes the old entry before adding.
    private fun encodeParentPins(entries: List<ParentPinEntry>): String {
        val root = JSONObject()
        entries.forEach { entry ->
            root.put(
                entry.accountId,
                JSONObject()
                    .put("salt", entry.salt)
                    .put("hash", entry.hash)
                    .put("at", entry.updatedAt),
            )
        }
        return root.toString()
    }

    // Produces "pbkdf2$120000$<Base64 of 32 bytes>". Storing the iteration count lets verifyHash
    // check hashes made before PBKDF2_ITERATIONS changes.
    private fun hashPin(pin: String, salt: ByteArray): String {
        val spec = PBEKeySpec(pin.toCharArray(), salt, PBKDF2_ITERATIONS, 256)
        return try {
            val bytes = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(spec)
                .encoded
            "${PBKDF2_PREFIX}${SEPARATOR}${PBKDF2_ITERATIONS}${SEPARATOR}${Base64.encodeToString(bytes, Base64.NO_WRAP)}"
        } finally {
            // Runs in finally, so the spec's copy of the PIN characters is wiped even when the key
            // factory throws.
            spec.clearPassword()
        }
    }

    // Recognises two stored formats. "pbkdf2$120000$abc=" leaves the payload "120000$abc=", which
    // splits at index 6 into 120000 iterations and the hash "abc=". Any other string is treated as
    // a legacy Base64 SHA-256 of the salt followed by the PIN bytes.
    private fun verifyHash(raw: String, salt: ByteArray, stored: String): Boolean {
        if (stored.startsWith(PBKDF2_PREFIX)) {
            val payload = stored.removePrefix(PBKDF2_PREFIX).removePrefix(SEPARATOR)
            val separator = payload.indexOf(SEPARATOR)
            // A missing separator or an empty iteration field makes the stored value unusable, so
            // the check fails.
            if (separator <= 0) return false
            val iterations = payload.substring(0, separator).toIntOrNull() ?: return false
            val encodedHash = payload.substring(separator + 1)
            // Uses the count stored in the hash, not the current constant, so older hashes keep
            // verifying.
            val spec = PBEKeySpec(raw.toCharArray(), salt, iterations, 256)
            val bytes = try {
                SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                    .generateSecret(spec)
                    .encoded
            } finally {
                spec.clearPassword()
            }
            return Base64.encodeToString(bytes, Base64.NO_WRAP) == encodedHash
        }

        // Legacy salted SHA-256 hashes.
        val digest = MessageDigest.getInstance("SHA-256")
        // The salt-then-PIN order is part of the legacy format; reversing it would fail every
        // legacy hash.
        digest.update(salt)
        digest.update(raw.toByteArray())
        return Base64.encodeToString(digest.digest(), Base64.NO_WRAP) == stored
    }

    // Changing the prefix or separator would make existing hashes look legacy to needsPinUpgrade
    // and verifyHash. Raising PBKDF2_ITERATIONS affects only newly written hashes.
    companion object {
        private const val PBKDF2_PREFIX = "pbkdf2"
        private const val SEPARATOR = "$"
        private const val MAX_PARENT_PINS = 10
        const val PBKDF2_ITERATIONS = 120_000
    }
}
