/*
 * Raises alerts when the device administrator is turned off: a local high-importance notification
 * that opens MainActivity, and a text message sent through RemoteSync, but only when the device is
 * claimed. The two functions share no state and can be called separately. The notification path
 * runs synchronously, while the message path suspends and must run in a coroutine. All user-facing
 * strings pass through I18n.t first.
 */
package com.welrovel.app.util

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.welrovel.app.MainActivity
import com.welrovel.app.R
import com.welrovel.app.i18n.I18n
import com.welrovel.app.remote.RemoteSync

object ProtectionAlerts {
    private const val CHANNEL_ID = "protection_alerts"
    /**
     * The fixed id makes a repeated alert replace the earlier one rather than stack a second
     * notification.
     */
    private const val ADMIN_DISABLED_ID = 4102

    fun deviceAdminDisabled(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        val channel = NotificationChannel(
            CHANNEL_ID,
            I18n.t("防护提醒"),
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = I18n.t("设备管理器、防卸载和锁定保护状态变化")
        }
        // Creating a channel whose id already exists is allowed, and it keeps settings the user
        // changed, so this can run on every alert.
        manager.createNotificationChannel(channel)
        val intent = Intent(context, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent slot, and
        // FLAG_IMMUTABLE is required when targeting Android 12 or later.
        val pendingIntent = PendingIntent.getActivity(
            context,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val text = I18n.t("防卸载和到点锁屏保护已失效，请打开时间约定重新开启。")
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_guard)
            .setContentTitle(I18n.t("设备管理器已被停用"))
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_ERROR)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()
        // Any exception from notify is swallowed, so the log line below runs whether or not the
        // notification was posted.
        runCatching {
            NotificationManagerCompat.from(context).notify(ADMIN_DISABLED_ID, notification)
        }
        Log.d("ProtectionAlerts", "device admin disabled alert shown")
    }

    suspend fun sendDeviceAdminDisabledMessage(context: Context) {
        // An unclaimed device skips the send and only logs; pairing alone without a claim is not
        // enough.
        if (!RemoteSync.status(context).claimed) {
            Log.d("ProtectionAlerts", "device admin alert not sent: device is not paired")
            return
        }
        // A failed Result is not rethrown, and only its success flag reaches the log.
        val sent = RemoteSync.sendMessage(
                context.applicationContext,
                I18n.t("设备管理器已被停用，防卸载保护已失效。请打开时间约定重新开启。")
            ).isSuccess
        Log.d("ProtectionAlerts", if (sent) "device admin alert sent to parent" else "device admin alert send failed")
    }
}
