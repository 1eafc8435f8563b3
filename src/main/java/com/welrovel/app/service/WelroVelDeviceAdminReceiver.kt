/*
 * Reacts to this app's device admin being enabled, asked to disable, or disabled, by logging each
 * event and, on disable, raising an alert and sending a message in the background.
 */
package com.welrovel.app.service

import android.app.admin.DeviceAdminReceiver
import android.content.Context
import android.content.Intent

import com.welrovel.app.analytics.Analytics
import com.welrovel.app.i18n.I18n
import com.welrovel.app.util.ProtectionAlerts

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class WelroVelDeviceAdminReceiver : DeviceAdminReceiver() {
    override fun onEnabled(context: Context, intent: Intent) {
        super.onEnabled(context, intent)
        Analytics.log("device_admin_enabled")
    }

    override fun onDisableRequested(context: Context, intent: Intent): CharSequence {
        Analytics.log("device_admin_disable_requested")
        // The returned text is shown to the user as a warning before they confirm disabling.
        return I18n.t("停用后，时间约定的防卸载和到点锁屏保护会失效。请确认这是家长本人操作。")
    }

    override fun onDisabled(context: Context, intent: Intent) {
        super.onDisabled(context, intent)
        Analytics.log("device_admin_disabled")
        ProtectionAlerts.deviceAdminDisabled(context)
        // Keep the broadcast alive until the alert message has been sent
        val pending = runCatching { goAsync() }.getOrNull()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                ProtectionAlerts.sendDeviceAdminDisabledMessage(context.applicationContext)
            } finally {
                // Runs even when sending fails, so the held broadcast is always released.
                pending?.finish()
            }
        }
    }
}
