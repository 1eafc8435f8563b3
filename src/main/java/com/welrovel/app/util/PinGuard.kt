/*
 * Rate-limits PIN entry with counters stored in a private SharedPreferences file: total failures,
 * lockouts so far, lockout end time and last failure time. recordFailure adds a failure and, on
 * every third one, starts a cooldown that grows with each lockout. lockedSeconds and attemptsLeft
 * read the same state. All three pass through prefsWithDecay, which wipes the state once the last
 * failure is more than 24 hours old.
 */
package com.welrovel.app.util

import android.content.Context
import android.content.SharedPreferences

import java.security.SecureRandom

/**
 * PIN 输入的防爆破：每连错 3 次锁定一次，依次 30s / 2min / 5min / 15min。
 * 计数持久化，24h 无错自动清零。
 */
object PinGuard {
    private const val PREFS = "time_promise_pin_guard"
    private const val KEY_FAILED = "failed_count"
    private const val KEY_STRIKES = "strike_count"
    private const val KEY_LOCK_UNTIL = "lock_until"
    private const val KEY_LAST_FAILURE = "last_failure_at"
    private const val THRESHOLD = 3
    private const val RESET_AFTER_MS = 24 * 60 * 60 * 1000L
    /**
     * Indexed by lockout number minus one. The fourth and all later lockouts stay at 15 minutes.
     */
    private val COOLDOWNS_MS = longArrayOf(30_000, 120_000, 300_000, 900_000)

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun prefsWithDecay(context: Context): SharedPreferences {
        val prefs = prefs(context)
        val lastFailure = prefs.getLong(KEY_LAST_FAILURE, 0L)
        // A stored last-failure time of 0 means no failure is recorded, so nothing decays.
        if (lastFailure > 0 && System.currentTimeMillis() - lastFailure > RESET_AFTER_MS) {
            prefs.edit().putInt(KEY_FAILED, 0).putInt(KEY_STRIKES, 0)
                .putLong(KEY_LAST_FAILURE, 0L).remove(KEY_LOCK_UNTIL).apply()
        }
        return prefs
    }

    /** 0 = 可输入；其余为剩余锁定秒数。 */
    fun lockedSeconds(context: Context): Int {
        val remaining = prefsWithDecay(context).getLong(KEY_LOCK_UNTIL, 0L) - System.currentTimeMillis()
        // Division floors, and the result is raised to at least 1 so that, for example, 400 ms
        // left shows 1 second rather than 0. 29,400 ms shows 29.
        return if (remaining > 0) (remaining / 1000).toInt().coerceAtLeast(1) else 0
    }

    fun attemptsLeft(context: Context): Int {
        val failed = prefsWithDecay(context).getInt(KEY_FAILED, 0)
        // Example: after 4 failures, 4 % 3 = 1, so 2 attempts are left. After exactly 3 failures,
        // 3 are left again for the next round.
        val remainder = THRESHOLD - (failed % THRESHOLD)
        return if (remainder == 0) THRESHOLD else remainder
    }

    /** 记录一次失败；若刚锁定返回锁定秒数，否则 0。 */
    fun recordFailure(context: Context): Int {
        val prefs = prefsWithDecay(context)
        val failed = prefs.getInt(KEY_FAILED, 0) + 1
        var lockedFor = 0
        val editor = prefs.edit().putInt(KEY_FAILED, failed)
            .putLong(KEY_LAST_FAILURE, System.currentTimeMillis())
        // Every third failure locks. The 3rd failure gives 30 s and returns 30, the 6th gives 120,
        // and the 12th and later multiples give 900.
        if (failed % THRESHOLD == 0) {
            // Capping strikes at the array size keeps the index at most 3.
            val strikes = (prefs.getInt(KEY_STRIKES, 0) + 1).coerceAtMost(COOLDOWNS_MS.size)
            val cooldown = COOLDOWNS_MS[strikes - 1]
            editor.putInt(KEY_STRIKES, strikes)
                .putLong(KEY_LOCK_UNTIL, System.currentTimeMillis() + cooldown)
            lockedFor = (cooldown / 1000).toInt()
        }
        editor.apply()
        return lockedFor
    }

    /** 清零全部失败计数与锁定。 */
    fun reset(context: Context) {
        prefs(context).edit().remove(KEY_FAILED).remove(KEY_STRIKES)
            .remove(KEY_LOCK_UNTIL).remove(KEY_LAST_FAILURE).apply()
    }

    /** 8 位数字恢复码生成。 */
    fun newRecoveryCode(): String = "%08d".format(SecureRandom().nextInt(100_000_000))
}
