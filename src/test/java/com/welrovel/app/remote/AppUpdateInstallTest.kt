/*
 * Holds helpers shared by the update tests and checks AppUpdate and UpdateInstaller without any
 * screen. registerApk sets Robolectric's package manager so the installed app is signed with bytes
 * 1, 2, 3 and the cached update file reads as a chosen package, version and signer; deadServer
 * yields a loopback address with nothing listening. The tests cover a forced policy that is still
 * reported when the server is unreachable, each message downloadAndVerify gives when refusing an
 * apk, and a silent install that succeeds only once the app is device owner, whose status
 * broadcast then starts the confirmation activity.
 */
package com.welrovel.app.remote

import android.app.Application
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.Signature
import android.content.pm.SigningInfo
import androidx.test.core.app.ApplicationProvider
import com.welrovel.app.StubProcess
import com.welrovel.app.i18n.I18n.t
import com.welrovel.app.service.WelroVelDeviceAdminReceiver
import java.io.File
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Signs the installed app with [signer] and registers what the downloaded apk of [fileVersion] reads as. */
internal fun registerApk(
    app: Context, versionCode: Long, fileVersion: Int = 47,
    packageName: String = app.packageName, signer: ByteArray = byteArrayOf(1, 2, 3),
) {
    // Robolectric's SigningInfo shadow lets the test set the signature list directly.
    fun signing(bytes: ByteArray) = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(bytes))) }
    val pm = shadowOf(app.packageManager)
    // The installed package is always signed with 1, 2, 3, so any other signer passed in makes the
    // apk's signature differ.
    pm.getInternalMutablePackageInfo(app.packageName).signingInfo = signing(byteArrayOf(1, 2, 3))
    // Keyed by the absolute path where the download for fileVersion lands, so the verifier reads
    // this package info when it inspects that file.
    pm.setPackageArchiveInfo(
        File(app.cacheDir, "updates/WelroVel-$fileVersion.apk").absolutePath,
        PackageInfo().apply { this.packageName = packageName; longVersionCode = versionCode; signingInfo = signing(signer) },
    )
}

/**
 * Binds port 0 for a free port, closes it and returns that address, so nothing is listening there
 * right afterwards.
 */
internal fun deadServer() = "http://127.0.0.1:" + ServerSocket(0).use { it.localPort }

/** App update rules: the cached forced policy, the refusal of a wrong apk, the device-owner install. */
@RunWith(RobolectricTestRunner::class)
class AppUpdateInstallTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun forcedPolicyIsKeptOfflineButManualCheckFails() = runBlocking {
        StubProcess("welrovel.update.version_code=47", "welrovel.update.force=true").use {
            // The later offline call still returns this version and force flag, so this online
            // answer is kept for reuse.
            val online = AppUpdate.check(app, force = true).getOrThrow()!!
            assertTrue(online.force && !online.offline)
            System.setProperty("welrovel.server", deadServer())
            val offline = AppUpdate.check(app, force = true).getOrThrow()!!
            assertTrue(offline.force && offline.offline)
            assertEquals(47, offline.latestVersionCode)
            // noOfflineFallback turns the same unreachable server into a failure instead of the
            // kept answer.
            assertTrue(AppUpdate.check(app, force = true, noOfflineFallback = true).isFailure)
        }
    }

    @Test
    fun wrongApkIsRefused() {
        val apk = File.createTempFile("update", ".apk").apply { writeBytes(ByteArray(2048) { it.toByte() }) }
        StubProcess("welrovel.update.version_code=47", "welrovel.update.apk=${apk.path}").use { stub ->
            val info = AppUpdate.Info(47, "0.2.36", 1, false, "${stub.url}/app.apk", "")
            fun refusal(i: AppUpdate.Info = info) =
                runBlocking { UpdateInstaller.downloadAndVerify(app, i) {} }.exceptionOrNull()?.message

            // No archive info is registered yet, so the downloaded file cannot be read as a
            // package.
            assertEquals(t("无法读取安装包"), refusal())
            registerApk(app, 47, packageName = "com.other.app")
            assertEquals(t("安装包包名不匹配"), refusal())
            // An apk reporting 46 is not above the current version, so it is refused.
            registerApk(app, 46)
            assertEquals(t("安装包版本不高于当前版本"), refusal())
            // Info for file version 48 reports only 47, so an Info announcing 48 gets an apk lower
            // than announced.
            registerApk(app, 47, fileVersion = 48)
            assertEquals(t("安装包版本低于发布版本"), refusal(info.copy(latestVersionCode = 48)))
            // Signer 9 differs from the installed 1, 2, 3 signature.
            registerApk(app, 47, signer = byteArrayOf(9))
            assertEquals(t("安装包签名校验失败"), refusal())
            assertEquals(t("更新地址不安全"), refusal(info.copy(downloadUrl = "http://updates.example/app.apk")))
            apk.writeBytes(ByteArray(0))
            // The empty download is refused as empty even though the wrong signer is still
            // registered, so that check comes first.
            assertEquals(t("安装包为空"), refusal())
        }
    }

    @Test
    fun silentInstallAsDeviceOwnerCommitsASession() {
        val apk = File(app.cacheDir, "WelroVel-47.apk").apply { writeBytes(ByteArray(16)) }
        val installer = app.packageManager.packageInstaller
        // Without device owner the silent install fails and opens no installer session.
        assertTrue(UpdateInstaller.installSilently(app, apk).isFailure)
        assertTrue(installer.allSessions.isEmpty())

        shadowOf(app.getSystemService(DevicePolicyManager::class.java))
            .setDeviceOwner(ComponentName(app, WelroVelDeviceAdminReceiver::class.java))
        assertTrue(UpdateInstaller.installSilently(app, apk).isSuccess)
        assertEquals(1, installer.allSessions.size)

        // The installer asks for confirmation through the status broadcast: the receiver shows its prompt.
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        // The receiver is called directly with a pending-user-action status carrying the system's
        // confirmation intent, which it must start as an activity.
        UpdateInstallReceiver().onReceive(app, Intent(UpdateInstallReceiver.ACTION_STATUS)
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
            .putExtra(Intent.EXTRA_INTENT, confirm))
        assertEquals(confirm.action, shadowOf(app).nextStartedActivity?.action)
    }
}
