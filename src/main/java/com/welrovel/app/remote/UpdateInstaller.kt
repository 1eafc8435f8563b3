/*
 * Downloads an update APK into the app cache, checks it, and hands it to Android's package
 * installer. downloadAndVerify runs on the IO dispatcher: it checks the URL, follows redirects by
 * hand while re-checking each hop with AppUpdate.isSecureDownloadUrl, and streams the body under a
 * byte cap. It then compares package name, version code and SHA-256 signer fingerprints with the
 * installed package, reporting Downloading, then Verifying, or Failed through the callback. The
 * returned file goes to install (a view intent through FileProvider) or installSilently (a
 * PackageInstaller session, device owner only); neither re-checks the file, so verification must
 * come first.
 */
package com.welrovel.app.remote

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.net.Uri
import android.os.Build
import android.util.Log

import androidx.core.content.FileProvider

import com.welrovel.app.i18n.I18n.t
import com.welrovel.app.util.EmergencyAccess
import com.welrovel.app.util.HardeningManager

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 更新安装器：把 [AppUpdate.Info] 的 APK 下载到应用缓存 → 校验 → 交给系统安装器。
 *
 * 关键约束：
 *  - 由系统安装器负责最终安装；设备所有者时可走静默安装通道。
 *  - 更新包签名必须与当前安装包一致，防止被替换成伪造更新。
 *
 * 以挂起函数 [downloadAndVerify] 在 IO 调度执行网络下载（阻塞 IO），
 * 用 [Progress] 回调回传进度。
 */
object UpdateInstaller {

    sealed interface Progress {
        data object Idle : Progress
        /**
         * percent is null when the server sends no Content-Length, so the size is unknown.
         */
        data class Downloading(val percent: Int?) : Progress
        data object Verifying : Progress
        data class Failed(val message: String) : Progress
    }

    private const val TAG = "UpdateInstaller"

    /**
     * 300 MiB, 314,572,800 bytes; checked against both the declared length and the running byte
     * count.
     */
    private const val MAX_APK_BYTES = 300L * 1024 * 1024

    /**
     * Counts requests, not hops: the first request plus up to four redirects fit, and a fifth
     * redirect fails.
     */
    private const val MAX_REDIRECTS = 5

    /**
     * 下载最新 APK 到应用缓存并校验（字节数 > 0、版本/包名/签名匹配）。
     * 校验通过返回文件；失败返回带可展示文案的失败结果。内部切到 IO 调度执行。
     */
    suspend fun downloadAndVerify(
        context: Context,
        info: AppUpdate.Info,
        onProgress: (Progress) -> Unit,
    ): Result<File> = withContext(Dispatchers.IO) {
        runCatching {
            val url = info.downloadUrl.ifBlank { throw IOException(t("没有可用的更新地址")) }
            if (!AppUpdate.isSecureDownloadUrl(url)) throw IOException(t("更新地址不安全"))
            val dir = File(context.cacheDir, "updates").apply { mkdirs() }
            // The name carries the advertised version code, e.g. WelroVel-42.apk; deleting a
            // leftover copy keeps a partial earlier download from being verified.
            val outFile = File(dir, "WelroVel-${info.latestVersionCode}.apk")
            if (outFile.exists()) outFile.delete()

            onProgress(Progress.Downloading(null))
            download(url, outFile, onProgress)

            onProgress(Progress.Verifying)
            verify(context, outFile, info)
            outFile
        }.onFailure { e ->
            Log.w(TAG, "update download/verify failed", e)
            // Exception messages are already localized through t, so they are shown as they are;
            // the returned Result still holds the exception.
            onProgress(Progress.Failed(e.message ?: t("更新失败")))
        }
    }

    /** 把校验通过的 APK 交给系统安装器。返回是否成功发起了安装确认。 */
    fun install(context: Context, file: File): Result<Unit> = runCatching {
        // Called before the URI is built, so it runs even when a later step fails.
        EmergencyAccess.beginInstallWindow(context)
        // Throws unless a FileProvider with this authority exposes cacheDir/updates; runCatching
        // turns that into a failure.
        val uri: Uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            file,
        )
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // NEW_TASK lets a non-Activity context start the installer, and the read grant lets it
            // open the content URI.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(intent)
    }.onFailure { e -> Log.w(TAG, "install intent failed", e) }

    /** 设备所有者静默安装，不依赖系统确认框；安装结果通过 [UpdateInstallReceiver] 广播回传。 */
    fun installSilently(context: Context, file: File): Result<Unit> = runCatching {
        if (!HardeningManager.isDeviceOwner(context)) error("not device owner")
        val installer = context.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
            setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
        }
        val sessionId = installer.createSession(params)
        try {
            // The whole APK is written as a single "base.apk" entry with its declared length.
            installer.openSession(sessionId).use { session ->
                session.openWrite("base.apk", 0, file.length()).use { out ->
                    file.inputStream().use { input -> input.copyTo(out) }
                    // fsync flushes the staged bytes before commit reads them.
                    session.fsync(out)
                }
                val intent = Intent(context, UpdateInstallReceiver::class.java)
                    .setAction(UpdateInstallReceiver.ACTION_STATUS)
                    .setPackage(context.packageName)
                val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                    if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0
                // Using sessionId as the request code keeps each session's PendingIntent separate,
                // so FLAG_UPDATE_CURRENT does not merge two sessions; the mutable flag lets the
                // installer add status extras.
                val pending = PendingIntent.getBroadcast(context, sessionId, intent, flags)
                // commit returns at once; success here only means the session was committed, and
                // the outcome arrives at UpdateInstallReceiver.
                session.commit(pending.intentSender)
            }
        } catch (e: Exception) {
            // A session left open keeps its staged file on the device.
            installer.abandonSession(sessionId)
            throw e
        }
    }.onFailure { e -> Log.w(TAG, "silent install failed", e) }

    private fun download(url: String, target: File, onProgress: (Progress) -> Unit) {
        val conn = openFollowingRedirects(url)
        try {
            val total = conn.contentLengthLong
            if (total > MAX_APK_BYTES) throw IOException(t("安装包过大"))
            var downloaded = 0L
            conn.inputStream.use { input ->
                target.outputStream().use { out ->
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        // read returns -1 at end of stream; takeIf also ends the loop on 0.
                        val n = input.read(buf).takeIf { it > 0 } ?: break
                        downloaded += n
                        if (downloaded > MAX_APK_BYTES) throw IOException(t("安装包过大"))
                        out.write(buf, 0, n)
                        // E.g. total 2,000,000 and downloaded 500,000 gives 25 percent.
                        onProgress(Progress.Downloading(if (total > 0) ((downloaded * 100) / total).toInt() else null))
                    }
                }
            }
            if (downloaded <= 0) throw IOException(t("安装包为空"))
        } catch (error: Throwable) {
            // Any failure, including the size cap, removes the partial file so a truncated APK is
            // never left for verify or install.
            target.delete()
            throw error
        } finally {
            conn.disconnect()
        }
    }

    private fun openFollowingRedirects(url: String): HttpURLConnection {
        var currentUrl = URL(url)
        repeat(MAX_REDIRECTS) {
            val conn = currentUrl.openConnection() as HttpURLConnection
            // Automatic redirects are off so every hop can be checked before it is followed.
            conn.instanceFollowRedirects = false
            conn.connectTimeout = 15_000
            conn.readTimeout = 30_000
            conn.setRequestProperty("Accept", "application/vnd.android.package-archive")
            val code = conn.responseCode
            if (code in 300..399) {
                val next = conn.getHeaderField("Location")
                conn.disconnect()
                if (next.isNullOrBlank()) throw IOException(t("重定向地址缺失"))
                // Resolves a relative Location such as "/files/a.apk" against the current URL.
                currentUrl = URL(currentUrl, next)
                if (!AppUpdate.isSecureDownloadUrl(currentUrl.toString())) {
                    throw IOException(t("更新跳转地址不安全"))
                }
                // Ends this iteration only; the next iteration requests the new URL.
                return@repeat
            }
            if (code !in 200..299) {
                conn.disconnect()
                throw IOException(t("下载失败（HTTP {0}）", code))
            }
            // The caller owns the open connection and disconnects it.
            return conn
        }
        throw IOException(t("重定向次数过多"))
    }

    /** 包名 / versionCode / 签名校验。不通过抛异常。 */
    private fun verify(context: Context, file: File, info: AppUpdate.Info) {
        val pm: PackageManager = context.packageManager
        val archiveInfo = pm.getPackageArchiveInfo(file.absolutePath, PackageManager.GET_SIGNING_CERTIFICATES)
            ?: throw IOException(t("无法读取安装包"))
        if (archiveInfo.packageName != context.packageName) {
            throw IOException(t("安装包包名不匹配"))
        }
        // 须高于当前安装版本的 versionCode
        val installed = pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
        // E.g. installed 41 and archive 41 is rejected; only a strictly newer build passes.
        if (archiveInfo.longVersionCode <= installed.longVersionCode) {
            throw IOException(t("安装包版本不高于当前版本"))
        }
        // E.g. advertised 43 and archive 42 is rejected; an archive newer than advertised is
        // accepted.
        if (archiveInfo.longVersionCode < info.latestVersionCode) {
            throw IOException(t("安装包版本低于发布版本"))
        }
        val fileSigners = fingerprints(archiveInfo.signingInfo?.apkContentsSigners)
        val installedSigners = fingerprints(installed.signingInfo?.apkContentsSigners)
        // Set comparison ignores signer order, and an empty set on either side fails rather than
        // matching.
        if (fileSigners.isEmpty() || installedSigners.isEmpty() || fileSigners != installedSigners) {
            throw IOException(t("安装包签名校验失败"))
        }
    }

    private fun fingerprints(signers: Array<Signature>?): Set<String> {
        if (signers.isNullOrEmpty()) return emptySet()
        // Each signer becomes 64 lowercase hex characters of the SHA-256 digest of its certificate
        // bytes.
        return signers.map { signature ->
            MessageDigest.getInstance("SHA-256")
                .digest(signature.toByteArray())
                .joinToString("") { "%02x".format(it) }
        }.toSet()
    }
}
