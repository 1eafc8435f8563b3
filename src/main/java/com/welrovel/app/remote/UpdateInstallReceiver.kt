package com.welrovel.app.remote

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.util.Log
import java.io.File

/**
 * Receives install requests and the status the package installer reports back:
 *  • STATUS_PENDING_USER_ACTION → launch the system confirmation prompt right away.
 *  • any other failure → logged.
 */
class UpdateInstallReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            ACTION_INSTALL -> {
                val path = intent.getStringExtra(EXTRA_PATH) ?: return
                val apk = File(path)
                // Install the APK at the given path if it still exists.
                if (apk.exists()) UpdateInstaller.install(context, apk)
            }
            ACTION_STATUS -> {
                when (val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
                    PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                        val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                        if (confirm != null) {
                            confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            runCatching { context.startActivity(confirm) }
                        }
                    }
                    PackageInstaller.STATUS_SUCCESS -> {
                        // Nothing to do on success.
                    }
                    else -> {
                        Log.w("UpdateInstallReceiver", "install failed status=$status ${intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)}")
                    }
                }
            }
        }
    }

    companion object {
        const val ACTION_INSTALL = "com.welrovel.app.UPDATE_INSTALL"
        const val ACTION_STATUS = "com.welrovel.app.UPDATE_STATUS"
        const val EXTRA_PATH = "path"
    }
}
