/*
 * Applies and removes device-owner policies that make the lock harder to get around: blocking
 * uninstall of this app, adding user restrictions, disabling the status bar while locked, allowing
 * lock-task mode for this app, and suspending chosen non-system packages. apply runs only for the
 * device owner and skips any call whose settings match the last successful one. The set of
 * suspended packages is kept in shared preferences so each sync changes only the difference.
 * release undoes everything, and exitDeviceOwner releases and then gives up device ownership.
 */
package com.welrovel.app.util

import android.app.Activity
import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.UserManager
import android.util.Log
import com.welrovel.app.data.AppSettings
import com.welrovel.app.engine.LockReason
import com.welrovel.app.engine.TimeEngine
import com.welrovel.app.service.WelroVelDeviceAdminReceiver

object HardeningManager {
    private const val TAG = "Hardening"
    private const val PREFS = "time_promise_hardening"
    private const val KEY_SUSPENDED = "suspended_packages"

    /**
     * Signature of the last apply that fully succeeded; null forces the next apply to push every
     * policy again. It is held only in memory, so a new process reapplies on its first call.
     */
    private var lastSignature: String? = null

    fun activationCommand(context: Context): String {
        // The leading dot makes the receiver name relative to the package: for package a.b the
        // component is a.b/.service.WelroVelDeviceAdminReceiver.
        val component = "${context.packageName}/.service.WelroVelDeviceAdminReceiver"
        return "adb shell dpm set-device-owner $component"
    }

    val helperUrl: String
        get() = "https://hardening-helper.example/tools/enable-hardening.zip"

    /**
     * A missing policy service or any exception gives false.
     */
    fun isDeviceOwner(context: Context): Boolean =
        runCatching { devicePolicy(context)?.isDeviceOwnerApp(context.packageName) == true }
            .getOrDefault(false)

    fun isAdminActive(context: Context): Boolean =
        runCatching { devicePolicy(context)?.isAdminActive(admin(context)) == true }
            .getOrDefault(false)

    fun apply(
        context: Context,
        settings: AppSettings,
        locked: Boolean,
        suspendPackages: Set<String> = emptySet(),
    ) {
        // Returning here leaves lastSignature unchanged, so a later call tries again once the app
        // is device owner.
        val dpm = devicePolicy(context) ?: return
        if (!isDeviceOwner(context)) return
        // Packages are suspended only while hardening is on and the device is locked; otherwise
        // the requested set is dropped and the sync below unsuspends everything.
        val packages = if (settings.hardeningEnabled && locked) suspendPackages else emptySet()
        // 配置未变化时跳过重复下发
        val signature = buildString {
            // Sorting makes the signature independent of set order, for example "true|true|a,b|c".
            // A change to the app-limit keys alone also forces a reapply.
            append(settings.hardeningEnabled).append('|')
            append(locked).append('|')
            append(settings.appLimits.keys.sorted().joinToString(",")).append('|')
            append(packages.sorted().joinToString(","))
        }
        if (signature == lastSignature) return

        val admin = admin(context)
        // A failure leaves lastSignature unchanged, so the next apply with the same settings
        // retries instead of being skipped.
        runCatching {
            if (!settings.hardeningEnabled) {
                release(context, dpm, admin)
                lastSignature = signature
                return
            }

            dpm.setUninstallBlocked(admin, context.packageName, true)
            restrictions().forEach { restriction ->
                dpm.addUserRestriction(admin, restriction)
            }
            // A false result becomes an exception, so the failure is logged and the signature is
            // not saved.
            if (!dpm.setStatusBarDisabled(admin, locked)) error("Check failed.")
            // Listing only this app allows startLockTask to enter full lock-task mode for it.
            dpm.setLockTaskPackages(admin, arrayOf(context.packageName))
            syncSuspendedPackages(context, dpm, admin, packages)
            lastSignature = signature
        }.onFailure {
            Log.w(TAG, "apply hardening failed", it)
        }
    }

    fun release(context: Context) {
        // Clearing the signature makes the next apply push every policy again.
        lastSignature = null
        val dpm = devicePolicy(context) ?: return
        runCatching { release(context, dpm, admin(context)) }
            .onFailure { Log.w(TAG, "release hardening failed", it) }
    }

    /**
     * Failures end up in the returned Result rather than being thrown. A failure to remove the
     * admin is ignored once ownership has been cleared.
     */
    fun exitDeviceOwner(context: Context): Result<Unit> = runCatching {
        lastSignature = null
        if (!isDeviceOwner(context)) return@runCatching
        val dpm = devicePolicy(context) ?: return@runCatching
        val admin = admin(context)
        // Policies are released first because the calls need the device-owner status that the next
        // line removes.
        release(context, dpm, admin)
        dpm.clearDeviceOwnerApp(context.packageName)
        runCatching { dpm.removeActiveAdmin(admin) }
    }

    fun startLockTask(activity: Activity) {
        if (!isDeviceOwner(activity)) return
        val settings = TimeEngine.currentSettings
        if (!settings.hardeningEnabled) return
        // Lock-task mode is used only for locks whose reason is not an app limit.
        if (!TimeEngine.state.value.locked ||
            TimeEngine.state.value.reason == LockReason.APP_LIMIT) return
        val manager = activity.getSystemService(ActivityManager::class.java) ?: return
        // Already pinned, so it is not started a second time.
        if (manager.lockTaskModeState != ActivityManager.LOCK_TASK_MODE_NONE) return
        runCatching { activity.startLockTask() }
            .onFailure { Log.w(TAG, "startLockTask failed", it) }
    }

    fun stopLockTask(activity: Activity) {
        val manager = activity.getSystemService(ActivityManager::class.java) ?: return
        if (manager.lockTaskModeState == ActivityManager.LOCK_TASK_MODE_NONE) return
        runCatching { activity.stopLockTask() }
            .onFailure { Log.w(TAG, "stopLockTask failed", it) }
    }

    /**
     * Unsuspending runs first; any failing step throws and skips the steps after it.
     */
    private fun release(context: Context, dpm: DevicePolicyManager, admin: ComponentName) {
        syncSuspendedPackages(context, dpm, admin, emptySet())
        if (!dpm.setStatusBarDisabled(admin, false)) error("Check failed.")
        dpm.setLockTaskPackages(admin, emptyArray())
        restrictions().forEach { restriction -> dpm.clearUserRestriction(admin, restriction) }
        dpm.setUninstallBlocked(admin, context.packageName, false)
    }

    private fun syncSuspendedPackages(
        context: Context,
        dpm: DevicePolicyManager,
        admin: ComponentName,
        requested: Set<String>,
    ) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The preference set is copied, because a set returned by SharedPreferences must not be
        // changed.
        val current = prefs.getStringSet(KEY_SUSPENDED, emptySet())?.toSet().orEmpty()
        val desired = requested.filterTo(mutableSetOf()) { isSafeToSuspend(context, it) }
        // Example: recorded {a,b} and desired {b,c} give toSuspend {c} and toUnsuspend {a}.
        val toSuspend = desired - current
        val toUnsuspend = current - desired
        // setPackagesSuspended 返回的是未能更改状态的包
        val notSuspended = toSuspend
            .takeIf { it.isNotEmpty() }
            ?.let { dpm.setPackagesSuspended(admin, it.toTypedArray(), true).toSet() }
            .orEmpty()
        // The policy call returns the packages whose state it could not change, so this holds
        // packages that stay suspended.
        val stillSuspended = toUnsuspend
            .takeIf { it.isNotEmpty() }
            ?.let { dpm.setPackagesSuspended(admin, it.toTypedArray(), false).toSet() }
            .orEmpty()
            // A package uninstalled since is gone, not still suspended, so it leaves the set.
            .filterTo(mutableSetOf()) {
                runCatching { context.packageManager.getApplicationInfo(it, 0) }.isSuccess
            }
        // Records what is actually suspended: if c failed above, next is {b} plus any packages
        // still suspended.
        val next = (desired - notSuspended) + stillSuspended
        // commit writes synchronously, so a failed write throws before the partial-result check.
        if (!prefs.edit().putStringSet(KEY_SUSPENDED, next).commit()) {
            error("Check failed.")
        }
        // The record is saved before this throw, so the next sync starts from the real state while
        // the caller logs the error and does not store the signature.
        if (notSuspended.isNotEmpty() || stillSuspended.isNotEmpty()) {
            error("Package policy incomplete")
        }
    }

    private fun isSafeToSuspend(context: Context, pkg: String): Boolean {
        // This app itself, blank names, uninstalled packages and system apps are never suspended.
        if (pkg.isBlank() || pkg == context.packageName) return false
        val app = runCatching { context.packageManager.getApplicationInfo(pkg, 0) }.getOrNull()
            ?: return false
        return (app.flags and ApplicationInfo.FLAG_SYSTEM) == 0
    }

    /**
     * The same list is added in apply and cleared in release, so changing it changes both.
     */
    private fun restrictions(): List<String> = listOf(
        UserManager.DISALLOW_SAFE_BOOT,
        UserManager.DISALLOW_ADD_USER,
        UserManager.DISALLOW_CONFIG_DATE_TIME,
    )

    private fun devicePolicy(context: Context): DevicePolicyManager? =
        context.getSystemService(DevicePolicyManager::class.java)

    private fun admin(context: Context): ComponentName =
        ComponentName(context, WelroVelDeviceAdminReceiver::class.java)
}
