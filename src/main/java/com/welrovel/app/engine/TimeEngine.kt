/*
 * Keeps one process-wide record of today's device use and decides, once a second, whether the
 * device should be locked and why. start loads the persisted counters, then launches a one-second
 * tick loop and a settings collector on a background scope. Each tick rolls the day over when the
 * date changes, checks for clock tampering, credits elapsed foreground time, ends sessions and
 * breaks, and finally calls recompute, which publishes a fresh TimeState. The public grant, lock
 * and reset calls change the same fields under the object's monitor, then persist to
 * SharedPreferences and recompute. Family data received through applyFamily can replace local
 * limits, schedules and counters through the effective* helpers.
 */
package com.welrovel.app.engine

import android.app.KeyguardManager
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import com.welrovel.app.analytics.Analytics
import com.welrovel.app.data.AppSettings
import com.welrovel.app.data.LimitMode
import com.welrovel.app.data.SettingsRepository
import com.welrovel.app.util.PermissionUtils
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

/**
 * Time-limit engine: tracks today's usage, resets on day change, and exposes live [TimeState].
 */
object TimeEngine {
    /**
     * Name of the SharedPreferences file that load reads and persist writes; it is internal so
     * other code in the module can open the same file.
     */
    internal const val PREFS = "time_promise_usage"
    /**
     * Each key below names one stored field; load reads it and persist writes it, so renaming a
     * key leaves the old value unread and the field falls back to its default.
     */
    private const val KEY_DATE = "date"
    private const val KEY_USED = "used_seconds"
    private const val KEY_SESSION_USED = "session_used_seconds"
    private const val KEY_SESSION_BONUS = "session_bonus_seconds"
    private const val KEY_SESSIONS_USED = "sessions_used"
    private const val KEY_BREAK_UNTIL = "break_until"
    private const val KEY_ADDED = "added_seconds"
    private const val KEY_GRACE = "grace_until"
    private const val KEY_GRACE_SESSION = "grace_session"
    private const val KEY_EXEMPT = "exempt_date"
    private const val KEY_TAMPER = "tamper"
    private const val KEY_FAMILY_MODE = "family_mode"
    private const val KEY_FAMILY_LIMIT = "family_limit_seconds"
    private const val KEY_FAMILY_USED = "family_used_seconds"
    private const val KEY_FAMILY_SESSIONS_TOTAL = "family_sessions_total"
    private const val KEY_FAMILY_SESSIONS_USED = "family_sessions_used"
    private const val KEY_FAMILY_ALLOCATION = "family_allocation"
    private const val KEY_FAMILY_BASE_LOCAL_USED = "family_base_local_used"
    private const val KEY_FAMILY_BASE_LOCAL_SESSIONS = "family_base_local_sessions"
    private const val KEY_LAST_WALL = "last_wall"
    private const val KEY_LAST_ELAPSED = "last_elapsed"
    private const val KEY_BOOT_ELAPSED = "boot_elapsed"
    private const val KEY_APP_USAGE = "app_usage"
    private const val KEY_STATS_BASELINE = "stats_baseline"
    private const val KEY_ADHOC_UNTIL = "adhoc_until"
    private const val KEY_ADHOC_MINUTES = "adhoc_minutes"
    private const val KEY_REWARDS_USED = "rewards_used"
    private const val KEY_REWARD_LOG = "reward_log" // "epochMs|kind|minutes;..."
    private const val KEY_LOCK_COUNT = "lock_count"
    private const val KEY_HISTORY = "history" // "date|total|pkg=sec,pkg=sec|limitSecs;..."
    private const val KEY_APP_VERSION = "app_version" // version code written by the last persist
    /** Ids of commands already applied, kept in order as a ;-joined string value. */
    private const val KEY_APPLIED_COMMANDS = "applied_commands"
    /**
     * markCommandApplied and load both drop the oldest ids once the list grows past this size, so
     * a command older than the last 100 applied ones is no longer recognised as applied.
     */
    private const val MAX_APPLIED_COMMANDS = 100
    /** Rewards (added time or session unlocks) allowed per day. */
    private const val REWARDS_PER_DAY = 3
    private const val TAMPER_THRESHOLD_MS = 5 * 60_000L   // drift beyond this flags tamper (manual time only)
    /** No tamper check in the first minutes after boot, while the clocks realign. */
    private const val BOOT_SYNC_GRACE_MS = 3 * 60_000L
    private const val TAG = "TimeEngine"
    /**
     * Drift between this and TAMPER_THRESHOLD_MS, for example 2 minutes, neither re-anchors nor
     * flags, so the old anchor stays and the drift is measured against it again on the next tick.
     */
    private const val ANCHOR_STABLE_MS = 60_000L  // drift within this re-anchors the clock baseline
    /** UI-visible usage state, republished on every recompute. */
    private val _state = MutableStateFlow(TimeState())
    /**
     * Read-only view of _state; collectors receive the current TimeState when they subscribe and
     * then each new one that recompute sets.
     */
    val state: StateFlow<TimeState> = _state.asStateFlow()
    /** True while locked at the last observation — used to count each new lock. */
    private var wasLocked = false

    /**
     * Set to the application context by start; load, persist, tick and the lazy lookups read it,
     * and persist checks isInitialized so calls made before start write nothing.
     */
    internal lateinit var context: Context

    /** Package of the default launcher, resolved once. */
    private val homePackage: String? by lazy {
        // Resolves the activity for the HOME intent; a failure or no match yields null, and
        // because lazy caches that result, the lookup is not retried in this process.
        runCatching {
            val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
            context.packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)?.activityInfo?.packageName
        }.getOrNull()
    }

    private var started = false
    @Synchronized
    fun start(context: Context) {
        // A second call returns at once, so the context, the loops and the collector are set up
        // only once; the check and the set both happen under the monitor, so two concurrent
        // callers cannot both pass.
        if (started) return
        started = true
        this.context = context.applicationContext
        // load runs before the tick loop is launched, so the first tick sees the persisted
        // counters instead of zeros; settingsLoaded is still false at this point, so recompute
        // publishes no lock reason until the collector delivers settings.
        load()
        // tick is @Synchronized, so each iteration runs under the same monitor as the public
        // calls; accounting uses uptime differences rather than this one-second period, so a slow
        // tick does not lose counted time.
        scope.launch {
            while (true) {
                tick()
                delay(1_000L)
            }
        }
        scope.launch {
            // Each emission replaces the whole settings snapshot and recomputes under the monitor,
            // so changed limits take effect without waiting for the next tick.
            SettingsRepository(this@TimeEngine.context).settings.collect { loaded ->
                synchronized(this@TimeEngine) {
                    settings = loaded
                    settingsLoaded = true
                    recompute()
                }
            }
        }
    }

    /**
     * SupervisorJob keeps a failure in one child from cancelling the other loop, and
     * Dispatchers.Default runs both off the main thread; nothing in this object cancels the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** Whether the previous tick counted usage. */
    private var lastAccountable = false

    // ── Configuration ──
    internal var settings: AppSettings = AppSettings()
    /**
     * Stays false until the first settings emission; while false, recompute gives no lock reason,
     * isLockedNow returns false unless tamper is set, and finishSessionIfDue does nothing.
     */
    internal var settingsLoaded = false

    val currentSettings: AppSettings
        /**
         * Reads under the same monitor that the collector uses to replace settings, so a caller
         * sees a whole snapshot.
         */
        @Synchronized get() = settings

    // ── Live state ──
    private var usageDate: String = ""
    /**
     * Seconds of counted device use today; in shared_total mode only the part above
     * familyBaseLocalUsed is added to the family total.
     */
    private var usedSeconds: Int = 0
    /** Seconds used within the current session, for SESSIONS mode. */
    private var sessionUsedSeconds: Int = 0
    /** When > 0, replaces the per-session limit. */
    private var sessionBonusSeconds: Int = 0
    /** Completed sessions today (SESSIONS mode). */
    private var sessionsUsed: Int = 0
    /** Epoch-ms until which the inter-session break is in effect (0 = none). */
    private var breakUntil: Long = 0L
    /**
     * Extra seconds granted by addTime outside SESSIONS mode; currentLimitSeconds and the TOTAL
     * branch of dailyLimitSeconds add it, and a day change or resetToday clears it.
     */
    private var addedSeconds: Int = 0
    /**
     * Epoch milliseconds until which timed grace lifts every lock; tick also stops counting time
     * while it runs.
     */
    private var graceUntil: Long = 0L
    /**
     * Session grace that lasts until tick sees the screen turn off or load finds a reboot.
     */
    private var graceSession: Boolean = false
    /**
     * Date string for which locks are lifted; it is compared with usageDate, so it lapses once the
     * day rolls over.
     */
    private var exemptDate: String = ""
    /**
     * While set, isLockedNow returns true whatever the exemption, grace or timer, and detectTamper
     * stops moving its anchor; grantGrace, grantSessionUnlock, addTime outside SESSIONS mode,
     * exemptToday, clearTamperAndReapply, resetToday and a new day clear it.
     */
    private var tamper: Boolean = false
    /** Family budget mode: equal, shared_total, shared_sessions or per_device. */
    private var familyMode: String = "equal"
    /**
     * Family-wide limit from applyFamily; currentLimitSeconds uses it only in shared_total mode
     * and only when it is positive.
     */
    private var familyLimitSeconds: Int = 0
    /**
     * Family usage reported by the last applyFamily; effectiveUsedSeconds adds the local use
     * gained since then.
     */
    private var familyUsedSeconds: Int = 0
    /**
     * Family-wide session count; currentSessionsPerDay uses it only in shared_sessions mode and
     * only when it is positive.
     */
    private var familySessionsTotal: Int = 0
    private var familySessionsUsed: Int = 0
    /**
     * Per-device overrides from the family payload; in per_device mode each of its keys replaces
     * the matching local setting, and a missing key falls back to settings.
     */
    private var familyAllocation: JSONObject? = null
    /** Local usage counters when family data was last applied, so only newer local use is added. */
    private var familyBaseLocalUsed: Int = 0
    private var familyBaseLocalSessions: Int = 0
    /**
     * Anchor pair for detectTamper, wall time and elapsedRealtime taken together; both are
     * persisted so the anchor survives a restart.
     */
    private var lastWall: Long = 0L
    private var lastElapsed: Long = 0L
    /** Foreground-accounting anchor (uptimeMillis). Rebased on every tick. */
    private var lastAccountingUptime: Long = 0L
    /** Sub-second carry between accounting windows. */
    private var accountingRemainderMs: Long = 0L
    /** Foreground package seen at the previous tick; the elapsed time is credited to it. */
    private var lastAccountingPackage: String? = null
    /** usedSeconds at the last periodic persist (-1 = none yet). */
    private var lastPersistedSecond: Int = -1
    /** Used minute at which UsageStats correction last ran (-1 = none yet). */
    private var lastCorrectionMinute: Int = -1
    /** Per-app usage today (package → seconds), for stats. */
    private val appUsageSeconds = mutableMapOf<String, Int>()
    /** Per-app baseline of day-total foreground seconds read from UsageStats; the local count tracks
     *  deltas relative to this. Only populated while the user has granted Usage access. */
    private val statsBaseline = mutableMapOf<String, Int>()
    /** Resolved app labels, cached to avoid PackageManager hits on every publish. */
    private val labelCache = mutableMapOf<String, String>()
    /** Set by forceLock(); cleared on day change and by unlocking commands. */
    private var forcedLock: Boolean = false
    /**
     * Changing the value recomputes at once; while true, tick treats the screen as not in use, so
     * time spent in this app's own UI is never counted.
     */
    @Volatile var appForeground: Boolean = false
        @Synchronized set(value) { if (field != value) { field = value; recompute() } }
    /** Daily limit recorded for [usageDate]; archived with the day's history. */
    private var recordedDailyLimitSeconds: Int? = null
    /** Adhoc timer. 0 = inactive. */
    private var adhocUntil: Long = 0L
    /**
     * A positive value marks the timer as present even after adhocUntil has passed, which is what
     * keeps TIMER_ENDED in effect until the timer is cleared.
     */
    private var adhocMinutes: Int = 0
    /** Rewards (added time / session unlocks) used today; bounded by REWARDS_PER_DAY. */
    private var rewardsUsed: Int = 0

    /** Lock events today (new locks only), for stats. */
    private var lockCountToday: Int = 0
    /** Ring buffer of most recent reward grants (for stats) — timestamp + kind + minutes. */
    private val rewardLog = mutableListOf<RewardRecord>()
    /** Ring buffer of recent completed days, newest last (for stats). */
    private val history = mutableListOf<DailyUsage>()

    // ── Command replay guard ──
    /** Ids of commands already applied, oldest first; persisted as a joined string. */
    private val appliedCommands = mutableListOf<String>()

    /**
     * Null or blank ids are never reported as applied, so callers without an id always go ahead.
     */
    @Synchronized
    fun wasCommandApplied(commandId: String?): Boolean =
        commandId?.isNotBlank() == true && commandId in appliedCommands

    /** Record a command as applied; the list is bounded at [MAX_APPLIED_COMMANDS]. */
    private fun markCommandApplied(commandId: String?) {
        // Null, blank and already-recorded ids are skipped, so each id appears at most once.
        if (commandId.isNullOrBlank() || commandId in appliedCommands) return
        appliedCommands.add(commandId)
        // Evicts from the front, oldest first; adding the 101st id removes the first one.
        while (appliedCommands.size > MAX_APPLIED_COMMANDS) appliedCommands.removeAt(0)
    }

    @Synchronized
    fun grantGrace(minutes: Int) {
        // Zero or negative minutes change nothing, not even the tamper flag.
        if (minutes <= 0) return
        // A timer that has already run out is cleared first, so its TIMER_ENDED lock does not
        // return once grace ends; a timer that is still running is kept.
        if (adhocMinutes > 0 && System.currentTimeMillis() >= adhocUntil) { adhocUntil = 0L; adhocMinutes = 0 }
        // Grace counts from now and replaces any earlier grace; 10 minutes at time t gives t +
        // 600000. The 60_000L makes the product a Long, so large minute counts do not overflow
        // Int.
        graceUntil = System.currentTimeMillis() + minutes * 60_000L
        // Grace also lifts a tamper lock.
        tamper = false
        persist()
        recompute()
    }

    /**
     * After three rewards this returns false until the day changes or resetToday runs.
     */
    @Synchronized
    fun canReward(): Boolean = rewardsUsed < REWARDS_PER_DAY

    /** Unlock for the rest of the current screen session. */
    @Synchronized
    fun grantSessionUnlock(commandId: String? = null) {
        // Same clearing of a run-out timer as in grantGrace.
        if (adhocMinutes > 0 && System.currentTimeMillis() >= adhocUntil) { adhocUntil = 0L; adhocMinutes = 0 }
        // Logs the lock reason that was in effect before the unlock is applied.
        Analytics.log("unlock_session", mapOf("reason" to state.value.reason?.name))
        // Session grace replaces timed grace.
        graceUntil = 0L
        graceSession = true
        // The record is logged here, but rewardsUsed is not raised; unlockThisSession is the path
        // that spends a reward.
        addRewardRecord(RewardRecord.KIND_UNLOCK, 0)
        tamper = false
        markCommandApplied(commandId)
        persist()
        recompute()
    }

    /** Spends a reward to unlock for the rest of the current session. */
    @Synchronized
    fun unlockThisSession(): Boolean {
        if (!canReward()) return false
        // The reward is counted before grantSessionUnlock runs; both calls are @Synchronized on
        // this object, and the monitor is reentrant, so the nested call proceeds.
        rewardsUsed++
        grantSessionUnlock()
        return true
    }

    /** Grant time using the child's configured limit mode. */
    @Synchronized
    fun addTime(minutes: Int, commandId: String? = null): Boolean {
        // Non-positive minutes are refused before any reward is spent.
        if (minutes <= 0) return false
        // In SESSIONS mode the extra time is given as an adhoc timer rather than as more session
        // seconds.
        if (effectiveLimitMode() == LimitMode.SESSIONS) {
            if (!canReward()) return false
            Analytics.log(
                "add_time",
                mapOf("mode" to "SESSIONS", "minutes" to minutes, "source" to "local"),
            )
            rewardsUsed++
            addRewardRecord(RewardRecord.KIND_ADD, minutes)
            // startAdhoc records the command id itself; the TOTAL branch below does it explicitly.
            startAdhoc(minutes, commandId)
            return true
        }
        if (!canReward()) return false
        Analytics.log(
            "add_time",
            mapOf("mode" to "TOTAL", "minutes" to minutes, "source" to "local"),
        )
        rewardsUsed++
        addRewardRecord(RewardRecord.KIND_ADD, minutes)
        // addTime(15) adds 900 seconds to every limit computed today, so a 60-minute day then
        // allows 4500 seconds.
        addedSeconds += minutes * 60
        // Grace is dropped so that the raised limit, not a grace window, decides the lock.
        graceUntil = 0L; graceSession = false
        tamper = false
        markCommandApplied(commandId)
        persist()
        recompute()
        return true
    }

    @Synchronized
    fun exemptToday(commandId: String? = null): Boolean {
        // Exemption is neither gated by canReward nor counted against it, and it also drops a
        // forced lock, the adhoc timer and grace.
        forcedLock = false
        Analytics.log(
            "exempt_today",
            mapOf("source" to "local"),
        )
        // Stored as today's date; recompute and isLockedNow compare it with usageDate, and the day
        // change clears it.
        exemptDate = today()
        adhocUntil = 0L; adhocMinutes = 0
        addRewardRecord(RewardRecord.KIND_EXEMPT, 0)
        graceUntil = 0L; graceSession = false; tamper = false
        markCommandApplied(commandId)
        persist()
        recompute()
        return true
    }

    private fun addRewardRecord(kind: String, minutes: Int) {
        // Keeps at most the 100 newest records; the oldest is removed first.
        rewardLog.add(RewardRecord(System.currentTimeMillis(), kind, minutes))
        while (rewardLog.size > 100) rewardLog.removeAt(0)
    }

    /** Start a bonus-use countdown. */
    @Synchronized
    fun startAdhoc(minutes: Int, commandId: String? = null) {
        forcedLock = false
        if (minutes <= 0) return
        // Clamped to 1..1440 minutes, so 2000 becomes 1440 and the timer ends 86,400,000 ms from
        // now.
        adhocMinutes = minutes.coerceIn(1, 1440)
        adhocUntil = System.currentTimeMillis() + adhocMinutes * 60_000L
        // Grace is dropped so the timer alone governs the lock while it runs.
        graceUntil = 0L; graceSession = false
        exemptDate = "" // adhoc supersedes any day-exempt so remaining shows the timer
        markCommandApplied(commandId)
        persist()
        recompute()
    }

    @Synchronized
    fun clearAdhoc() {
        // With adhocMinutes at zero, recompute returns to the day or session budget.
        adhocUntil = 0L; adhocMinutes = 0
        persist(); recompute()
    }

    /** Lock immediately, until an unlocking command or the next day's reset. */
    @Synchronized
    fun forceLock(commandId: String? = null) {
        Analytics.log(
            "force_lock",
            mapOf("source" to "local"),
        )
        // Every bypass goes first: grace, a running timer and the day exemption; the tamper flag
        // is left as it is.
        graceUntil = 0L
        graceSession = false
        adhocUntil = 0L; adhocMinutes = 0 // a force-lock must override a running timer
        exemptDate = ""
        forcedLock = true // stays locked until cleared or the daily reset
        markCommandApplied(commandId)
        persist()
        recompute()
    }

    // ── Debug shortcuts ─────────────────────────────────────────────
    @Synchronized
    fun debugExpireToday() {
        // Goes through forceLock, so it logs a force_lock event and records no command id.
        forceLock()
    }

    @Synchronized
    fun debugEndSession() {
        val now = System.currentTimeMillis()
        if (effectiveLimitMode() == LimitMode.SESSIONS) {
            // endSession ends the session only when not on a break and sessions remain.
            endSession(now)
        } else {
            // Puts local use one second past the current limit, so outside shared_total mode the
            // LIMIT case is reached unless an earlier reason applies.
            usedSeconds = currentLimitSeconds() + 1
        }
        persist()
        recompute()
    }

    /** Drop all management state and start today from scratch. */
    @Synchronized
    fun clearManagementState() {
        // Settings return to defaults here, but the collector replaces them on its next emission.
        settings = AppSettings()
        history.clear()
        recordedDailyLimitSeconds = null
        rewardLog.clear()
        appliedCommands.clear()
        // Clearing the uptime anchor means the next tick credits no time and only sets a new
        // anchor.
        lastAccountingUptime = 0L
        lastCorrectionMinute = -1
        wasLocked = false
        // usageDate is set to today before resetToday, so the next tick sees the same day and does
        // not archive the counters that were just cleared.
        usageDate = today()
        resetToday()
    }

    @Synchronized
    fun resetToday(commandId: String? = null) {
        // Unlike the day change in tick, this keeps usageDate, history and the family counters
        // with their baselines.
        forcedLock = false
        adhocUntil = 0L; adhocMinutes = 0
        usedSeconds = 0
        sessionUsedSeconds = 0
        sessionBonusSeconds = 0
        sessionsUsed = 0
        breakUntil = 0L
        addedSeconds = 0
        graceUntil = 0L
        graceSession = false
        exemptDate = ""
        tamper = false
        appUsageSeconds.clear()
        // The baselines are cleared along with app usage so that the next correction takes a fresh
        // baseline, giving zero missing time instead of counting everything since the old
        // baseline.
        statsBaseline.clear()
        rewardsUsed = 0
        lockCountToday = 0
        markCommandApplied(commandId)
        persist()
        recompute()
    }

    @Synchronized
    fun debugResetToday() {
        resetToday()
    }

    @Synchronized
    fun debugExhaustAppLimit(): Boolean {
        // Needs a known foreground package that has an app limit; otherwise it returns false and
        // changes nothing.
        val pkg = ForegroundAppTracker.currentPackage ?: return false
        val cap = effectiveAppLimits()[pkg] ?: return false
        // Limits are minutes and usage is seconds, so cap * 60 puts usage exactly at the cap,
        // which recompute counts as reached because it compares with >=.
        appUsageSeconds[pkg] = cap * 60
        persist()
        recompute()
        return true
    }

    @Synchronized
    fun debugFillAppUsage(pkg: String): Boolean {
        // Same as debugExhaustAppLimit, but for the given package instead of the one in front.
        val cap = effectiveAppLimits()[pkg] ?: return false
        appUsageSeconds[pkg] = cap * 60
        persist()
        recompute()
        return true
    }

    @Synchronized
    fun debugExpireAdhoc(): Boolean {
        if (adhocMinutes <= 0) return false
        // Moves the end one second into the past while adhocMinutes stays positive, so recompute
        // reports TIMER_ENDED.
        adhocUntil = System.currentTimeMillis() - 1000L
        persist()
        recompute()
        return true
    }

    // ── Tick ──
    @Synchronized
    internal fun tick() {
        val now = System.currentTimeMillis()
        val today = today()
        val sameDay = today == usageDate
        // Runs when the local date string differs from usageDate, such as on the first tick after
        // midnight or after a time-zone change; archiveDay has to run before the counters are
        // zeroed because it reads them.
        if (!sameDay) {
            forcedLock = false
            archiveDay()
            // Cleared so the limit recorded for the old day is not carried into the new one;
            // recompute records the new day's value.
            recordedDailyLimitSeconds = null
            usageDate = today
            usedSeconds = 0
            sessionUsedSeconds = 0
            sessionBonusSeconds = 0
            sessionsUsed = 0
            breakUntil = 0L
            addedSeconds = 0
            exemptDate = ""
            graceUntil = 0L
            graceSession = false
            tamper = false
            // Family use and its baselines restart at zero, so effective use counts from the new
            // day until applyFamily delivers new totals.
            familyUsedSeconds = 0
            familySessionsUsed = 0
            familyBaseLocalUsed = 0
            familyBaseLocalSessions = 0
            appUsageSeconds.clear()
            statsBaseline.clear()
            rewardsUsed = 0
            lockCountToday = 0
            wasLocked = false
            adhocUntil = 0L; adhocMinutes = 0
            // -1 forces a persist later in this tick and allows a correction at the first used
            // minute.
            lastPersistedSecond = -1
            lastCorrectionMinute = -1
            persist()
        }
        // Runs before accounting, so a tick that sets tamper already counts nothing, because
        // isLockedNow then returns true.
        detectTamper(now)
        val power = context.getSystemService(PowerManager::class.java)
        val keyguard = context.getSystemService(KeyguardManager::class.java)
        // Screen off ends any grace.
        if (!power.isInteractive && (graceSession || graceUntil > 0L)) {
            graceSession = false
            graceUntil = 0L
            // The UsageStats baselines are dropped as well, so the next correction takes a new
            // baseline and does not count the time used during grace as missing.
            statsBaseline.clear()
            persist()
        }
        // A session that is already at its limit, for example after new settings lowered it, ends
        // here before the break and accounting steps read the session state.
        finishSessionIfDue(now)
        if (effectiveLimitMode() == LimitMode.SESSIONS) {
            // After a break the next session starts from zero; clearing the anchor and
            // lastAccountable makes this tick credit nothing, so break time is not added to the
            // new session.
            if (breakUntil > 0L && now >= breakUntil) {
                breakUntil = 0L
                sessionUsedSeconds = 0
                lastAccountingUptime = 0L
                lastAccountable = false
                persist()
            }
        }
        val graceActive = now < graceUntil || graceSession
        val fg = ForegroundAppTracker.currentPackage
        val sessionsMode = effectiveLimitMode() == LimitMode.SESSIONS
        // Excludes this app and the launcher; only SESSIONS mode requires it, so in TOTAL mode
        // time on the home screen still counts.
        val fgCountable = fg != null && fg != context.packageName && fg != homePackage
        val screenInUse = power.isInteractive && !keyguard.isKeyguardLocked && !appForeground &&
            ForegroundAppTracker.currentPackage != context.packageName && (!sessionsMode || fgCountable)
        val uptime = SystemClock.uptimeMillis()
        // Time counts only after onboarding, while nothing locks the device and no grace runs, so
        // locked or grace time is not charged.
        val accountable = settings.onboardingDone && screenInUse && !isLockedNow(now) && !graceActive
        var elapsedMs = 0L
        // Time is credited only when this tick and the previous one were both accountable on the
        // same day; uptimeMillis pauses in deep sleep, so sleep is not charged, and the first
        // accountable tick after a gap only sets the anchor.
        if (sameDay && lastAccountingUptime > 0L && lastAccountable && accountable) {
            // The sub-second remainder carries forward: windows of 1300 ms and then 1800 ms credit
            // 1 s, then 2100 ms gives 2 s with 100 ms carried.
            elapsedMs = (uptime - lastAccountingUptime).coerceAtLeast(0L) + accountingRemainderMs
        }
        var seconds = (elapsedMs / 1000L).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
        // When a tick credits nothing, elapsedMs is 0, so the carry resets to 0 and leftover
        // milliseconds do not survive a gap.
        accountingRemainderMs = elapsedMs % 1000L
        lastAccountingUptime = uptime
        lastAccountable = accountable
        // A session never counts past its own limit.
        if (seconds > 0 && adhocMinutes == 0 && effectiveLimitMode() == LimitMode.SESSIONS) {
            // A 900-second session with 898 seconds used lets a 3-second window count only 2
            // seconds; a running adhoc timer lifts this cap.
            seconds = seconds.coerceAtMost((currentSessionLimitSeconds() - sessionUsedSeconds).coerceAtLeast(0))
        }
        if (seconds > 0) {
            usedSeconds += seconds
            if (fg != null && fg != context.packageName) {
                // Time goes to the package seen at the previous tick, since the window began with
                // that app in front; the current package is used when no earlier one was seen.
                val pkg = lastAccountingPackage ?: fg
                appUsageSeconds[pkg] = (appUsageSeconds[pkg] ?: 0) + seconds
            }
            if (adhocMinutes == 0 && effectiveLimitMode() == LimitMode.SESSIONS) {
                sessionUsedSeconds += seconds
                // Checking straight after crediting ends the session on the same tick it reaches
                // its limit.
                finishSessionIfDue(now)
            }
        }
        lastAccountingPackage = fg
        // Persist every 5 used seconds.
        if (usedSeconds / 5 != lastPersistedSecond / 5 || lastPersistedSecond < 0) {
            lastPersistedSecond = usedSeconds
            persist()
        }
        val usedMinute = usedSeconds / 60
        // Correction runs at most once per used minute and only while time is counted; when
        // usedSeconds reaches 120 the minute becomes 2 and a correction runs.
        if (accountable && !isLockedNow(now) && usedMinute > 0 && usedMinute != lastCorrectionMinute) {
            lastCorrectionMinute = usedMinute
            correctFromUsageStats()
            // The correction may add session seconds, so the session limit is checked again.
            finishSessionIfDue(now)
        }
        recompute(now)
    }

    /** Credit foreground time that UsageStats saw but the tick loop missed. */
    private fun correctFromUsageStats() {
        // Without Usage access no baseline is recorded and nothing is corrected.
        if (!PermissionUtils.isUsageAccessEnabled(context)) return
        val fg = ForegroundAppTracker.currentPackage ?: return
        if (fg == context.packageName) return
        val statsSeconds = todayForegroundSeconds(fg) ?: return
        // The first read for a package today sets its baseline to the current UsageStats total, so
        // use before that first read is never credited.
        val baseline = statsBaseline.getOrPut(fg) { statsSeconds }
        val local = appUsageSeconds[fg] ?: 0
        // The gain in UsageStats since the baseline minus what the tick loop already counted;
        // stats 1300, baseline 1000 and local 250 give 50 seconds, which is credited.
        val missing = statsSeconds - baseline - local
        // Only gaps of 15..90 s are credited.
        if (missing in 15..90) {
            // A gap outside 15..90 seconds changes nothing and is measured again at the next
            // correction.
            appUsageSeconds[fg] = local + missing
            usedSeconds += missing
            if (adhocMinutes == 0 && effectiveLimitMode() == LimitMode.SESSIONS) {
                sessionUsedSeconds += missing
            }
            persist()
        }
    }

    private fun todayForegroundSeconds(pkg: String): Int? {
        // Returns null when the service, the query or an entry for the package is missing.
        val usageStatsManager = context.getSystemService(UsageStatsManager::class.java) ?: return null
        // Calendar.getInstance uses the default time zone, so the query starts at local midnight.
        val cal = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        val startOfDay = cal.timeInMillis
        val stats = runCatching {
            usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, startOfDay, System.currentTimeMillis())
        }.getOrNull() ?: return null
        // Only the first entry for the package is read.
        val entry = stats.firstOrNull { it.packageName == pkg } ?: return null
        return (entry.totalTimeInForeground / 1000L).toInt()
    }

    private fun finishSessionIfDue(now: Long) {
        // Nothing happens before settings arrive, before onboarding ends, or while an adhoc timer
        // exists; outside SESSIONS mode endSession returns at once.
        if (settingsLoaded && settings.onboardingDone && adhocMinutes == 0 &&
            sessionUsedSeconds >= currentSessionLimitSeconds()
        ) {
            endSession(now)
        }
    }

    private fun endSession(now: Long) {
        if (effectiveLimitMode() != LimitMode.SESSIONS) return
        // A session cannot end during a break, so repeated calls while on a break do not use up
        // sessions.
        if (now < breakUntil) return
        // Caps sessionsUsed at the day's count; with 3 sessions a day, a fourth call changes
        // nothing.
        if (sessionsUsed >= currentSessionsPerDay()) return
        sessionsUsed++
        sessionUsedSeconds = 0
        sessionBonusSeconds = 0
        // No break after the last session of the day.
        breakUntil = if (sessionsUsed >= currentSessionsPerDay()) {
            0L
        } else {
            // A 15-minute break starting at time t sets breakUntil to t + 900000; a negative
            // setting gives no break.
            now + effectiveBreakMinutes().coerceAtLeast(0) * 60_000L
        }
        persist()
    }

    /** Flags tamper when the wall clock drifts from elapsed time while automatic time is off. */
    private fun detectTamper(now: Long) {
        // elapsedRealtime counts from boot including sleep, so the anchor wall time plus the
        // elapsed difference predicts the current wall clock.
        val elapsed = SystemClock.elapsedRealtime()
        // Needs an earlier anchor and elapsed not below it; after a reboot elapsed is smaller, so
        // the check is skipped and a new anchor is taken.
        if (lastWall > 0L && lastElapsed > 0L && elapsed >= lastElapsed) {
            // An anchor of 10:00:00 with 120 seconds elapsed predicts 10:02:00; a clock reading
            // 10:09:00 gives a drift of 420,000 ms, which sets tamper.
            val drift = abs(now - (lastWall + (elapsed - lastElapsed)))
            val autoTime = isAutoTimeEnabled()
            val justBooted = elapsed < BOOT_SYNC_GRACE_MS
            // Once tamper is set, the anchor is frozen until something else clears the flag.
            if (tamper) return
            // With automatic time on, or within three minutes of boot, drift is not judged and the
            // code falls through to re-anchor at now.
            if (!autoTime && !justBooted) {
                if (drift <= ANCHOR_STABLE_MS) {
                    lastWall = now
                    lastElapsed = elapsed
                } else if (drift > TAMPER_THRESHOLD_MS) {
                    tamper = true
                    Log.w(TAG, "tamper detected: drift=${drift}ms autoTime=$autoTime bootElapsed=$elapsed")
                }
                return
            }
        }
        lastWall = now
        lastElapsed = elapsed
    }

    @Synchronized
    fun clearTamperAndReapply() {
        // Clears the flag and anchors to the present clocks, so the drift that set it is not
        // measured again.
        tamper = false
        lastWall = System.currentTimeMillis()
        lastElapsed = SystemClock.elapsedRealtime()
        persist()
        recompute()
    }

    private fun isAutoTimeEnabled(): Boolean = runCatching {
        // A missing value or any failure counts as off, which keeps the tamper check active.
        Settings.Global.getInt(context.contentResolver, Settings.Global.AUTO_TIME, 0) == 1
    }.getOrDefault(false)

    // ── Family ──
    @Synchronized
    fun applyFamily(family: JSONObject?) {
        // A null payload leaves every family field as it was.
        if (family == null) return
        // Each value is read with a default, so a missing key resets that field instead of keeping
        // the old value; negative numbers become 0.
        familyMode = family.optString("mode", "equal")
        familyLimitSeconds = family.optInt("limit_seconds", 0).coerceAtLeast(0)
        familyUsedSeconds = family.optInt("used_seconds", 0).coerceAtLeast(0)
        familySessionsTotal = family.optInt("sessions_total", 0).coerceAtLeast(0)
        familySessionsUsed = family.optInt("sessions_used", 0).coerceAtLeast(0)
        // The allocation is replaced whole and becomes null when the payload has none.
        familyAllocation = family.optJSONObject("allocation")
        // The current local counters become the baseline: family use 3000 with local 1200 at this
        // call, and local 1500 later, gives an effective 3300.
        familyBaseLocalUsed = usedSeconds
        familyBaseLocalSessions = sessionsUsed
        if (sharedSessionsMode()) {
            // break_until arrives in epoch seconds and is scaled to milliseconds; it can only
            // lengthen a local break, never shorten it.
            val familyBreakUntil = family.optLong("break_until", 0L) * 1000L
            if (familyBreakUntil > breakUntil) breakUntil = familyBreakUntil
        }
        persist()
        recompute()
    }

    private fun effectivePlayStartEnabled(): Boolean {
        // The allocation wins only when it has the key; otherwise the local setting applies.
        if (perDeviceMode() && familyAllocation?.has("playStartEnabled") == true) {
            return familyAllocation?.optBoolean("playStartEnabled", settings.playStartEnabled)
                ?: settings.playStartEnabled
        }
        return settings.playStartEnabled
    }

    private fun effectivePlayStartMinutes(): Int {
        if (perDeviceMode() && familyAllocation?.has("playStartMinutes") == true) {
            return familyAllocation?.optInt("playStartMinutes", settings.playStartMinutes)
                ?: settings.playStartMinutes
        }
        return settings.playStartMinutes
    }

    private fun effectiveWeekendPlayStartMinutes(): Int {
        // With the key present, a value that is not a number falls back to the weekday start;
        // without the key the local weekend setting is used.
        if (perDeviceMode() && familyAllocation?.has("weekendPlayStartMinutes") == true) {
            return familyAllocation?.optInt("weekendPlayStartMinutes", effectivePlayStartMinutes())
                ?: effectivePlayStartMinutes()
        }
        return settings.weekendPlayStartMinutes
    }

    private fun isWeekend(now: Long): Boolean {
        val cal = Calendar.getInstance().apply { timeInMillis = now }
        val day = cal.get(Calendar.DAY_OF_WEEK)
        return day == Calendar.SATURDAY || day == Calendar.SUNDAY
    }

    private fun playStartFor(now: Long): Int =
        if (isWeekend(now)) effectiveWeekendPlayStartMinutes() else effectivePlayStartMinutes()

    private fun effectiveBreakMinutes(): Int {
        if (perDeviceMode() && familyAllocation?.has("breakMinutes") == true) {
            return familyAllocation?.optInt("breakMinutes", settings.breakMinutes) ?: settings.breakMinutes
        }
        return settings.breakMinutes
    }

    /**
     * Start is minutes after local midnight; a start of 480 locks until 08:00, since 07:59 gives
     * 479, which is below 480.
     */
    private fun isBeforeStart(now: Long): Boolean {
        if (!effectivePlayStartEnabled()) return false
        val start = playStartFor(now)
        // A start of 0 or less turns the check off.
        if (start <= 0) return false
        val cal = Calendar.getInstance().apply { timeInMillis = now }
        return cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE) < start
    }

    /**
     * Unlike play start, per-device mode reads these keys with the local setting as the opt*
     * default, so a missing key falls back without a has() check.
     */
    private fun effectiveBedtimeEnabled(): Boolean =
        if (perDeviceMode()) {
            familyAllocation?.optBoolean("bedtimeEnabled", settings.bedtimeEnabled) ?: settings.bedtimeEnabled
        } else {
            settings.bedtimeEnabled
        }

    private fun effectiveBedtimeStart(): Int =
        if (perDeviceMode()) {
            familyAllocation?.optInt("bedtimeStartMinutes", settings.bedtimeStartMinutes) ?: settings.bedtimeStartMinutes
        } else {
            settings.bedtimeStartMinutes
        }

    private fun effectiveBedtimeEnd(): Int =
        if (perDeviceMode()) {
            familyAllocation?.optInt("bedtimeEndMinutes", settings.bedtimeEndMinutes) ?: settings.bedtimeEndMinutes
        } else {
            settings.bedtimeEndMinutes
        }

    /**
     * In per_device mode an appLimits object replaces the local map entirely and keeps only
     * positive minute values, so an empty object means no app limits.
     */
    private fun effectiveAppLimits(): Map<String, Int> {
        if (perDeviceMode()) {
            val limits = familyAllocation?.optJSONObject("appLimits")
            if (limits != null) {
                val map = mutableMapOf<String, Int>()
                for (pkg in limits.keys()) {
                    val minutes = limits.optInt(pkg, 0)
                    if (minutes > 0) map[pkg] = minutes
                }
                return map
            }
        }
        return settings.appLimits
    }

    /**
     * Exact mode strings from the payload; any other value, including the default "equal", makes
     * all three false.
     */
    private fun sharedTotalMode(): Boolean = familyMode == "shared_total"

    private fun sharedSessionsMode(): Boolean = familyMode == "shared_sessions"

    private fun perDeviceMode(): Boolean = familyMode == "per_device"

    private fun effectiveLimitMode(): LimitMode {
        if (perDeviceMode()) {
            // Only exactly SESSIONS or TOTAL override; any other value keeps the local mode.
            when (familyAllocation?.optString("limitMode", "") ?: "") {
                "SESSIONS" -> return LimitMode.SESSIONS
                "TOTAL" -> return LimitMode.TOTAL
            }
        }
        return settings.limitMode
    }

    private fun effectiveUsedSeconds(): Int =
        if (sharedTotalMode()) familyUsedSeconds + (usedSeconds - familyBaseLocalUsed).coerceAtLeast(0) else usedSeconds

    private fun effectiveSessionsUsed(): Int =
        if (sharedSessionsMode()) {
            // Same baseline arithmetic as effectiveUsedSeconds, applied to finished sessions.
            familySessionsUsed + (sessionsUsed - familyBaseLocalSessions).coerceAtLeast(0)
        } else {
            sessionsUsed
        }

    private fun allocationMinutes(weekend: Boolean): Int? {
        val allocation = familyAllocation ?: return null
        // Null for a missing allocation or non-positive minutes, so callers fall back to local
        // settings.
        return allocation.optInt(if (weekend) "weekendMinutes" else "minutes", 0).takeIf { it > 0 }
    }

    private fun allocationSessions(weekend: Boolean = isWeekend()): Int? {
        val allocation = familyAllocation ?: return null
        // Tries the weekend key first, then the weekday sessionsPerDay; weekendSessionsPerDay 0
        // with sessionsPerDay 4 gives 4 on a weekend.
        val perDay = allocation.optInt(if (weekend) "weekendSessionsPerDay" else "sessionsPerDay", 0).takeIf { it > 0 }
            ?: allocation.optInt("sessionsPerDay", 0)
        return perDay.takeIf { it > 0 }
    }

    private fun allocationMinutesPerSession(weekend: Boolean = isWeekend()): Int? {
        val allocation = familyAllocation ?: return null
        // Same fallback as allocationSessions, applied to minutes per session.
        val perSession = allocation.optInt(if (weekend) "weekendMinutesPerSession" else "minutesPerSession", 0)
            .takeIf { it > 0 }
            ?: allocation.optInt("minutesPerSession", 0)
        return perSession.takeIf { it > 0 }
    }

    // ── Publishing ──
    internal fun recompute(now: Long = System.currentTimeMillis()) {
        // The recorded limit follows live settings only for today and only after settings arrive;
        // archiveDay stores it with the day.
        if (settingsLoaded && settings.onboardingDone && usageDate == today()) {
            recordedDailyLimitSeconds = dailyLimitSeconds(usageDate)
        }
        val sessionsMode = effectiveLimitMode() == LimitMode.SESSIONS
        val limit = currentLimitSeconds()
        val sessionLimit = currentSessionLimitSeconds()
        val breakRemaining = ((breakUntil - now) / 1000L).coerceAtLeast(0L).toInt()
        val graceRemaining = ((graceUntil - now) / 1000L).coerceAtLeast(0L).toInt()
        val sessionsPerDay = currentSessionsPerDay()
        // With one session a day, SESSIONS mode compares the day's use with the session limit and
        // has no breaks.
        val singleSession = sessionsPerDay <= 1
        val adhocActive = adhocMinutes > 0
        // Starts as the timer length and is replaced by the budget below when no timer runs.
        var total = adhocMinutes * 60
        val adhocRemaining = if (adhocActive) ((adhocUntil - now) / 1000L).coerceAtLeast(0L).toInt() else 0
        val fg = ForegroundAppTracker.currentPackage
        val fgLimit = if (fg != null) effectiveAppLimits()[fg] else null
        val fgUsed = if (fg != null) appUsageSeconds[fg] ?: 0 else 0
        val appLimitHit = fgLimit != null && fgUsed >= fgLimit * 60
        val effUsed = effectiveUsedSeconds()
        val effSessions = effectiveSessionsUsed()
        // The first matching case wins: tamper, forced lock, timer end, a running timer with no
        // reason, schedule, app limit, then the session or daily budget, so a running timer hides
        // schedule and budget limits.
        val reason: LockReason? = if (settingsLoaded && settings.onboardingDone) {
            when {
                tamper -> LockReason.TAMPER
                forcedLock -> LockReason.FORCED
                adhocActive && adhocRemaining <= 0 -> LockReason.TIMER_ENDED
                adhocActive -> null
                isBeforeStart(now) -> LockReason.BEFORE_START
                isBedtime(now) -> LockReason.BEDTIME
                appLimitHit -> LockReason.APP_LIMIT
                sessionsMode && !singleSession && effSessions >= sessionsPerDay -> LockReason.SESSIONS_DONE
                sessionsMode && !singleSession && breakRemaining > 0 -> LockReason.BREAK
                sessionsMode && singleSession && effUsed >= sessionLimit -> LockReason.LIMIT
                !sessionsMode && effUsed >= limit -> LockReason.LIMIT
                else -> null
            }
        } else {
            null
        }
        val used: Int
        val remaining: Int
        if (adhocActive) {
            // A 30-minute timer with 600 seconds left shows 1200 used out of 1800.
            used = (total - adhocRemaining).coerceAtLeast(0)
            remaining = adhocRemaining
        } else {
            // Multi-session mode shows progress inside the current session; single-session and
            // TOTAL modes show the day's use.
            used = if (sessionsMode) {
                if (!singleSession) sessionUsedSeconds else effUsed
            } else if (!sharedTotalMode()) {
                usedSeconds
            } else {
                effUsed
            }
            total = if (sessionsMode) sessionLimit else limit
            // During a break or after the last session, remaining is 0 even when the session had
            // seconds left.
            remaining = when {
                sessionsMode && singleSession -> (sessionLimit - effUsed).coerceAtLeast(0)
                sessionsMode -> if (effSessions >= sessionsPerDay || breakRemaining > 0) {
                    0
                } else {
                    (sessionLimit - sessionUsedSeconds).coerceAtLeast(0)
                }
                else -> (limit - effUsed).coerceAtLeast(0)
            }
        }
        val exempt = exemptDate == usageDate
        val graceActive = now < graceUntil || graceSession
        // Exemption and grace hold back the published lock whatever the reason.
        val locked = reason != null && !exempt && !graceActive
        // Counts only a change from unlocked to locked, so a lock lasting many ticks counts once.
        if (locked && !wasLocked) {
            lockCountToday++
            persist()
        }
        wasLocked = locked
        // The values are positional, so their order has to match TimeState's constructor.
        _state.value = TimeState(
            used,
            total,
            remaining,
            if (sharedTotalMode()) effUsed else usedSeconds,
            dailyLimitSeconds(usageDate),
            locked,
            reason,
            effectiveLimitMode(),
            sessionsPerDay,
            sessionsUsed.coerceAtMost(sessionsPerDay),
            (currentSessionLimitSeconds() / 60).coerceAtLeast(1),
            effectiveBreakMinutes(),
            breakRemaining,
            (breakUntil / 1000L).coerceAtLeast(0L),
            graceRemaining,
            graceActive,
            exempt,
            playStartFor(now),
            effectiveBedtimeEnd(),
            settings.themeMode,
            tamper,
            appForeground,
            appUsageSeconds.toMap(),
            effectiveAppLimits(),
            if (appLimitHit) fg else null,
            if (appLimitHit && fg != null) labelFor(fg) else null,
            if (fgLimit != null) (fgLimit * 60 - fgUsed).coerceAtLeast(0) else 0,
            adhocActive,
            adhocMinutes,
            adhocRemaining,
            rewardsUsed,
            REWARDS_PER_DAY,
            rewardLog.toList(),
            lockCountToday,
            history.toList(),
            familyMode,
            effUsed,
            if (!sharedTotalMode()) familyLimitSeconds else limit,
            effSessions,
            sessionsPerDay,
        )
    }

    /**
     * Tick uses this to decide whether time may be counted; exemption and grace are checked before
     * the timer, and tamper before everything.
     */
    private fun isLockedNow(now: Long): Boolean {
        if (tamper) return true // tamper is never bypassed by exempt/grace/forcedLock
        if (!settingsLoaded) return false // waiting for settings
        if (exemptDate == usageDate) return false
        if (now < graceUntil || graceSession) return false
        if (adhocMinutes > 0) return now >= adhocUntil // running timer: exhausted/expired = locked
        if (forcedLock) return true
        if (isBeforeStart(now)) return true // schedule layer
        if (isBedtime(now)) return true // schedule layer
        // a foreground app past its own cap locks even under the day budget
        val fg = ForegroundAppTracker.currentPackage
        if (fg != null) {
            val cap = effectiveAppLimits()[fg]
            if (cap != null && (appUsageSeconds[fg] ?: 0) >= cap * 60) return true
        }
        // Multi-session mode locks once sessions are used up, during a break, or when the current
        // session is full; single-session mode compares the day's effective use with the session
        // limit.
        return if (effectiveLimitMode() == LimitMode.SESSIONS) {
            when {
                currentSessionsPerDay() <= 1 -> effectiveUsedSeconds() >= currentSessionLimitSeconds()
                effectiveSessionsUsed() >= currentSessionsPerDay() -> true
                now < breakUntil -> true
                else -> sessionUsedSeconds >= currentSessionLimitSeconds()
            }
        } else {
            effectiveUsedSeconds() >= currentLimitSeconds()
        }
    }

    /**
     * Order of sources: per-device allocation minutes, then a positive shared_total limit, then
     * the local weekday or weekend minutes, each plus addedSeconds; 90 allocated minutes and one
     * 15-minute addTime give 6300.
     */
    private fun currentLimitSeconds(): Int {
        val allocated = if (perDeviceMode()) allocationMinutes(isWeekend()) else null
        if (allocated != null) return allocated * 60 + addedSeconds
        if (sharedTotalMode() && familyLimitSeconds > 0) return familyLimitSeconds + addedSeconds
        val limitMinutes = if (isWeekend()) {
            settings.weekendLimitMinutes
        } else {
            settings.weekdayLimitMinutes
        }
        return limitMinutes * 60 + addedSeconds
    }

    private fun currentSessionLimitSeconds(): Int {
        // A positive bonus replaces the per-session limit rather than adding to it.
        if (sessionBonusSeconds > 0) return sessionBonusSeconds
        return currentMinutesPerSession() * 60
    }

    private fun currentSessionsPerDay(): Int =
        if (perDeviceMode()) {
            allocationSessions()
        } else {
            null
        } ?: if (sharedSessionsMode() && familySessionsTotal > 0) {
            familySessionsTotal
        } else if (isWeekend()) {
            settings.weekendSessionsPerDay.coerceAtLeast(1)
        } else {
            settings.sessionsPerDay.coerceAtLeast(1)
        }

    /**
     * Allocation values are positive and local values are floored at 1, so a session limit is
     * never below 60 seconds.
     */
    private fun currentMinutesPerSession(): Int {
        if (perDeviceMode()) {
            return allocationMinutesPerSession() ?: if (isWeekend()) {
                settings.weekendMinutesPerSession.coerceAtLeast(1)
            } else {
                settings.minutesPerSession.coerceAtLeast(1)
            }
        }
        return if (isWeekend()) {
            settings.weekendMinutesPerSession.coerceAtLeast(1)
        } else {
            settings.minutesPerSession.coerceAtLeast(1)
        }
    }

    /**
     * Reads the current device time rather than a given instant.
     */
    private fun isWeekend(): Boolean {
        val day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK)
        return day == Calendar.SATURDAY || day == Calendar.SUNDAY
    }

    private fun isBedtime(now: Long): Boolean {
        if (!settingsLoaded || !effectiveBedtimeEnabled()) return false
        val cal = Calendar.getInstance().apply { timeInMillis = now }
        val currentMin = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)
        val start = effectiveBedtimeStart()
        val end = effectiveBedtimeEnd()
        // A window that crosses midnight, such as 1260 to 420, locks when the minute is at least
        // 1260 or below 420; equal start and end give an empty window.
        return if (start <= end) currentMin in start until end else currentMin >= start || currentMin < end
    }

    /**
     * Local date in the default time zone; Locale.US keeps the digits ASCII, so the strings
     * compare and parse the same way everywhere.
     */
    private fun today(): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

    /** Display label for a package (cached). */
    private fun labelFor(pkg: String): String = labelCache.getOrPut(pkg) {
        // Falls back to the package name when the app cannot be resolved; that fallback is cached
        // too, so the lookup is not retried.
        runCatching {
            val packageManager = context.packageManager
            packageManager.getApplicationLabel(packageManager.getApplicationInfo(pkg, 0)).toString()
        }.getOrDefault(pkg)
    }

    // ── Persistence ──

    private fun load() {
        // Restores every field, then, when the stored date is not today, archives and clears the
        // day the same way tick does, and publishes.
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // With no stored date, today is assumed, so a first run starts from zero.
        usageDate = prefs.getString(KEY_DATE, today()) ?: today()
        usedSeconds = prefs.getInt(KEY_USED, 0)
        sessionUsedSeconds = prefs.getInt(KEY_SESSION_USED, 0)
        sessionBonusSeconds = prefs.getInt(KEY_SESSION_BONUS, 0)
        sessionsUsed = prefs.getInt(KEY_SESSIONS_USED, 0)
        breakUntil = prefs.getLong(KEY_BREAK_UNTIL, 0L)
        addedSeconds = prefs.getInt(KEY_ADDED, 0)
        graceUntil = prefs.getLong(KEY_GRACE, 0L)
        graceSession = prefs.getBoolean(KEY_GRACE_SESSION, false)
        // elapsedRealtime below the last persisted value means a reboot happened: grace ends.
        val bootElapsed = prefs.getLong(KEY_BOOT_ELAPSED, 0L)
        if (bootElapsed > 0L && SystemClock.elapsedRealtime() < bootElapsed) {
            graceSession = false
            graceUntil = 0L
        }
        exemptDate = prefs.getString(KEY_EXEMPT, "") ?: ""
        // A stored 0 means no recorded limit.
        recordedDailyLimitSeconds = prefs.getInt("daily_limit_seconds", 0).takeIf { it > 0 }
        forcedLock = prefs.getBoolean("forced_lock", false)
        tamper = prefs.getBoolean(KEY_TAMPER, false)
        familyMode = prefs.getString(KEY_FAMILY_MODE, "equal") ?: "equal"
        familyLimitSeconds = prefs.getInt(KEY_FAMILY_LIMIT, 0)
        familyUsedSeconds = prefs.getInt(KEY_FAMILY_USED, 0)
        familySessionsTotal = prefs.getInt(KEY_FAMILY_SESSIONS_TOTAL, 0)
        familySessionsUsed = prefs.getInt(KEY_FAMILY_SESSIONS_USED, 0)
        familyAllocation = prefs.getString(KEY_FAMILY_ALLOCATION, null)?.let {
            runCatching { JSONObject(it) }.getOrNull()
        }
        // When no baseline is stored, the loaded counters serve as the baseline, so nothing counts
        // as new local use.
        familyBaseLocalUsed = prefs.getInt(KEY_FAMILY_BASE_LOCAL_USED, usedSeconds)
        familyBaseLocalSessions = prefs.getInt(KEY_FAMILY_BASE_LOCAL_SESSIONS, sessionsUsed)
        val storedVersion = prefs.getInt(KEY_APP_VERSION, 0)
        // Only a stored version code in 1..45 qualifies, and persist writes 46, so after the first
        // persist this check no longer clears anything.
        if (storedVersion in 1..45 && tamper && isAutoTimeEnabled()) {
            tamper = false
            Log.i(TAG, "cleared a legacy tamper flag on upgrade (auto time is enabled)")
        }
        lastWall = prefs.getLong(KEY_LAST_WALL, 0L)
        lastElapsed = prefs.getLong(KEY_LAST_ELAPSED, 0L)
        adhocUntil = prefs.getLong(KEY_ADHOC_UNTIL, 0L)
        adhocMinutes = prefs.getInt(KEY_ADHOC_MINUTES, 0)
        // A timer is restored only when both its length and its end are positive; otherwise both
        // are cleared.
        if (adhocMinutes <= 0 || adhocUntil <= 0L) {
            adhocUntil = 0L
            adhocMinutes = 0
        }
        appUsageSeconds.clear()
        prefs.getString(KEY_APP_USAGE, null)?.let { raw ->
            for (entry in raw.split(';')) {
                // Entries are split at the last '=', so a package name may contain '='; malformed
                // or non-positive entries are skipped.
                val eq = entry.lastIndexOf('=')
                if (eq > 0) {
                    val pkg = entry.substring(0, eq)
                    val seconds = entry.substring(eq + 1).toIntOrNull()
                    if (pkg.isNotEmpty() && seconds != null && seconds > 0) appUsageSeconds[pkg] = seconds
                }
            }
        }
        statsBaseline.clear()
        prefs.getString(KEY_STATS_BASELINE, null)?.let { raw ->
            for (entry in raw.split(';')) {
                val eq = entry.lastIndexOf('=')
                if (eq > 0) {
                    val pkg = entry.substring(0, eq)
                    val seconds = entry.substring(eq + 1).toIntOrNull()
                    // Unlike app usage, a baseline of 0 is kept, since 0 is a valid starting
                    // UsageStats total.
                    if (pkg.isNotEmpty() && seconds != null && seconds >= 0) statsBaseline[pkg] = seconds
                }
            }
        }
        rewardsUsed = prefs.getInt(KEY_REWARDS_USED, 0)
        lockCountToday = prefs.getInt(KEY_LOCK_COUNT, 0)
        appliedCommands.clear()
        prefs.getString(KEY_APPLIED_COMMANDS, null)?.let { raw ->
            for (id in raw.split(';')) {
                // Blanks and duplicates are dropped, keeping the order of first appearance.
                if (id.isNotBlank() && id !in appliedCommands) appliedCommands.add(id)
            }
        }
        while (appliedCommands.size > MAX_APPLIED_COMMANDS) appliedCommands.removeAt(0)
        rewardLog.clear()
        prefs.getString(KEY_REWARD_LOG, null)?.let { raw ->
            for (entry in raw.split(';')) {
                val parts = entry.split('|')
                // Entries without a numeric timestamp or a kind are skipped; a missing or bad
                // minutes field becomes 0.
                val timestamp = parts.getOrNull(0)?.toLongOrNull() ?: continue
                val kind = parts.getOrNull(1) ?: continue
                val minutes = parts.getOrNull(2)?.toIntOrNull() ?: 0
                rewardLog.add(RewardRecord(timestamp, kind, minutes))
            }
        }
        history.clear()
        prefs.getString(KEY_HISTORY, null)?.let { raw ->
            for (entry in raw.split(';')) {
                val parts = entry.split('|')
                val date = parts.getOrNull(0) ?: continue
                val total = parts.getOrNull(1)?.toIntOrNull() ?: continue
                // App pairs use the same last-'=' split; pairs without a valid number are dropped,
                // and a missing field gives an empty map.
                val apps = parts.getOrNull(2)?.split(',')?.mapNotNull { pair ->
                    val eq = pair.lastIndexOf('=')
                    if (eq > 0) {
                        pair.substring(eq + 1).toIntOrNull()?.let { pair.substring(0, eq) to it }
                    } else {
                        null
                    }
                }?.toMap() ?: emptyMap()
                // A missing or non-numeric fourth field gives a null limit.
                history.add(DailyUsage(date, total, apps, parts.getOrNull(3)?.toIntOrNull()))
            }
        }
        // This rollover does not persist; the cleared state is written by the next persist, at the
        // latest on the first tick, since lastPersistedSecond starts at -1.
        if (usageDate != today()) {
            forcedLock = false
            archiveDay()
            usageDate = today()
            usedSeconds = 0
            sessionUsedSeconds = 0
            sessionBonusSeconds = 0
            sessionsUsed = 0
            breakUntil = 0L
            addedSeconds = 0
            graceUntil = 0L
            graceSession = false
            exemptDate = ""
            tamper = false
            familyUsedSeconds = 0
            familySessionsUsed = 0
            familyBaseLocalUsed = 0
            familyBaseLocalSessions = 0
            appUsageSeconds.clear()
            statsBaseline.clear()
            rewardsUsed = 0
            lockCountToday = 0
            wasLocked = false
            adhocUntil = 0L; adhocMinutes = 0
        }
        recompute()
    }

    /** The day's full budget for [date] in seconds (weekend = Saturday/Sunday). */
    private fun dailyLimitSeconds(date: String): Int {
        // An unparsable date counts as Monday, so as a weekday.
        val dayOfWeek = runCatching { LocalDate.parse(date).dayOfWeek.value }.getOrDefault(1)
        // ISO day values run from 1 for Monday to 7 for Sunday, so 6 and 7 are the weekend.
        val weekend = dayOfWeek >= 6
        // The SESSIONS budget is sessions times minutes per session with no floor and no added
        // time, so 3 sessions of 20 minutes give 3600; the TOTAL budget adds addedSeconds.
        return if (effectiveLimitMode() == LimitMode.SESSIONS) {
            val sessions = (if (perDeviceMode()) allocationSessions(weekend) else null)
                ?: if (weekend) settings.weekendSessionsPerDay else settings.sessionsPerDay
            val minutesPerSession = (if (perDeviceMode()) allocationMinutesPerSession(weekend) else null)
                ?: if (weekend) settings.weekendMinutesPerSession else settings.minutesPerSession
            sessions * minutesPerSession * 60
        } else {
            val minutes = (if (perDeviceMode()) allocationMinutes(weekend) else null)
                ?: if (weekend) settings.weekendLimitMinutes else settings.weekdayLimitMinutes
            minutes * 60 + addedSeconds
        }
    }

    private fun archiveDay() {
        // A day with no counted use and no app entries is not archived.
        if (usedSeconds <= 0 && appUsageSeconds.isEmpty()) return
        history.add(DailyUsage(usageDate, usedSeconds, appUsageSeconds.toMap(), recordedDailyLimitSeconds))
        // Keeps the seven newest archived days and drops the oldest first.
        while (history.size > 7) history.removeAt(0)
    }

    private fun persist() {
        // Does nothing before start sets the context.
        if (!::context.isInitialized) return
        // Writes every field through one editor, whose apply() updates memory at once and writes
        // to disk in the background; storing elapsedRealtime on each write lets load detect a
        // reboot, because the clock then restarts below the stored value.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY_DATE, usageDate)
            .putInt(KEY_USED, usedSeconds)
            .putInt(KEY_SESSION_USED, sessionUsedSeconds)
            .putInt(KEY_SESSION_BONUS, sessionBonusSeconds)
            .putInt(KEY_SESSIONS_USED, sessionsUsed)
            .putLong(KEY_BREAK_UNTIL, breakUntil)
            .putInt(KEY_ADDED, addedSeconds)
            .putLong(KEY_GRACE, graceUntil)
            .putBoolean(KEY_GRACE_SESSION, graceSession)
            .putString(KEY_EXEMPT, exemptDate)
            .putBoolean(KEY_TAMPER, tamper)
            .putInt(KEY_APP_VERSION, 46)
            .putString(KEY_FAMILY_MODE, familyMode)
            .putInt(KEY_FAMILY_LIMIT, familyLimitSeconds)
            .putInt(KEY_FAMILY_USED, familyUsedSeconds)
            .putInt(KEY_FAMILY_SESSIONS_TOTAL, familySessionsTotal)
            .putInt(KEY_FAMILY_SESSIONS_USED, familySessionsUsed)
            .putString(KEY_FAMILY_ALLOCATION, familyAllocation?.toString())
            .putInt(KEY_FAMILY_BASE_LOCAL_USED, familyBaseLocalUsed)
            .putInt(KEY_FAMILY_BASE_LOCAL_SESSIONS, familyBaseLocalSessions)
            .putBoolean("forced_lock", forcedLock)
            .putInt("daily_limit_seconds", recordedDailyLimitSeconds ?: 0)
            .putLong(KEY_LAST_WALL, lastWall)
            .putLong(KEY_LAST_ELAPSED, lastElapsed)
            .putLong(KEY_BOOT_ELAPSED, SystemClock.elapsedRealtime())
            .putString(KEY_APP_USAGE, appUsageSeconds.entries.joinToString(";") { "${it.key}=${it.value}" })
            .putString(KEY_STATS_BASELINE, statsBaseline.entries.joinToString(";") { "${it.key}=${it.value}" })
            .putInt(KEY_REWARDS_USED, rewardsUsed)
            .putInt(KEY_LOCK_COUNT, lockCountToday)
            .putString(KEY_REWARD_LOG, rewardLog.joinToString(";") { "${it.timestamp}|${it.kind}|${it.minutes}" })
            .putString(
                KEY_HISTORY,
                history.joinToString(";") { day ->
                    val apps = day.appUsage.entries.joinToString(",") { "${it.key}=${it.value}" }
                    "${day.date}|${day.totalSeconds}|$apps|${day.dailyLimitSeconds?.toString() ?: ""}"
                },
            )
            .putLong(KEY_ADHOC_UNTIL, adhocUntil)
            .putInt(KEY_ADHOC_MINUTES, adhocMinutes)
            .putString(KEY_APPLIED_COMMANDS, appliedCommands.joinToString(";"))
            .apply()
    }
}
