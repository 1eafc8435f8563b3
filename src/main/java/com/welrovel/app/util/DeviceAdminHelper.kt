/*
 * Locks the screen at once through the device-admin API, and returns true only when that lock call
 * completes without throwing.
 */
package com.welrovel.app.util

import android.app.KeyguardManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import com.welrovel.app.service.WelroVelDeviceAdminReceiver

object DeviceAdminHelper {
    fun lockNow(context: Context): Boolean {
        val devicePolicyManager = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        val adminComponent = ComponentName(context, WelroVelDeviceAdminReceiver::class.java)
        // This needs an active admin component and a secure lock screen; without either, it
        // returns false and the lock is never attempted.
        if (!devicePolicyManager.isAdminActive(adminComponent)) return false
        val keyguardManager = context.getSystemService(KeyguardManager::class.java)
        if (!keyguardManager.isDeviceSecure) return false
        return runCatching { devicePolicyManager.lockNow() }.isSuccess
    }
}
