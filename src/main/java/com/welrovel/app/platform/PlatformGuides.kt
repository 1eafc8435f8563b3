package com.welrovel.app.platform

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import com.welrovel.app.i18n.I18n
import com.welrovel.app.util.AppTaskGuard
import com.welrovel.app.util.PermissionUtils
import java.util.Locale

/** One numbered step of a vendor's background-whitelist guide. */
data class PlatformGuideStep(val title: String, val detail: String)

/**
 * Vendor-specific auto-start / background texts and settings pages, chosen by Build.MANUFACTURER.
 * Other vendors get the generic text and the app details page.
 */
object PlatformGuides {
    private enum class Vendor { HONOR, HUAWEI, XIAOMI, OTHER }

    private fun vendor(): Vendor {
        val maker = Build.MANUFACTURER.orEmpty().lowercase(Locale.ROOT)
        return when {
            "honor" in maker -> Vendor.HONOR
            "huawei" in maker -> Vendor.HUAWEI
            "xiaomi" in maker || "redmi" in maker -> Vendor.XIAOMI
            else -> Vendor.OTHER
        }
    }

    fun autoStartTitle(): String = I18n.t("自启动 / 后台运行")

    fun autoStartDetail(): String = when (vendor()) {
        Vendor.HONOR -> I18n.t("荣耀：设置 → 应用 → 应用管理 → 时间约定 → 启动管理，并允许后台活动")
        Vendor.HUAWEI -> I18n.t("华为：设置 → 应用和服务 → 应用启动管理 → 时间约定 → 手动管理，允许后台活动")
        Vendor.XIAOMI -> I18n.t("小米 / Redmi：需要允许自启动、省电无限制，并在最近任务里锁定")
        Vendor.OTHER -> I18n.t("部分系统需要允许自启动和后台运行，请在应用信息中检查")
    }

    /** Name shown on the vendor card; null when there is no guide for this vendor. */
    fun vendorName(): String? = when (vendor()) {
        Vendor.HONOR -> I18n.t("荣耀 / MagicOS")
        Vendor.HUAWEI -> I18n.t("华为 / HarmonyOS")
        Vendor.XIAOMI -> I18n.t("小米 / Redmi")
        Vendor.OTHER -> null
    }

    fun guideSteps(): List<PlatformGuideStep> = when (vendor()) {
        Vendor.HONOR -> listOf(
            PlatformGuideStep(I18n.t("应用启动管理"), I18n.t("设置 → 应用 → 应用管理 → 时间约定 → 启动管理，允许自启动、关联启动和后台活动。")),
            PlatformGuideStep(I18n.t("电池与后台"), I18n.t("设置 → 电池 → 更多电池设置 → 应用耗电管理 → 时间约定 → 允许后台活动。")),
            PlatformGuideStep(I18n.t("最近任务"), I18n.t("打开最近任务，下拉时间约定卡片并锁定，避免被系统清理。")),
            PlatformGuideStep(I18n.t("悬浮窗权限"), I18n.t("设置 → 应用 → 权限 → 悬浮窗 → 时间约定 → 允许。")),
        )
        Vendor.HUAWEI -> listOf(
            PlatformGuideStep(I18n.t("应用启动管理"), I18n.t("设置 → 应用和服务 → 应用启动管理 → 时间约定 → 关闭自动管理，允许自启动、关联启动和后台活动。")),
            PlatformGuideStep(I18n.t("最近任务"), I18n.t("打开最近任务，下拉时间约定卡片并锁定，避免被系统清理。")),
            PlatformGuideStep(I18n.t("悬浮窗权限"), I18n.t("设置 → 应用和服务 → 权限管理 → 悬浮窗 → 时间约定 → 允许。")),
            PlatformGuideStep(I18n.t("侧载安装"), I18n.t("设置 → 系统和更新 → 纯净模式 → 退出；安装时允许未知来源。")),
        )
        else -> emptyList()
    }

    fun guideNote(): String? = when (vendor()) {
        Vendor.HONOR -> I18n.t("MagicOS 版本不同，菜单名称可能略有差异；自启动状态需要手动确认。")
        Vendor.HUAWEI -> I18n.t("HarmonyOS 版本不同，菜单名称可能略有差异；自启动状态需要手动确认。安装 APK 前请退出纯净模式。")
        Vendor.XIAOMI -> I18n.t("MIUI 需允许自启动、省电无限制，并在最近任务里锁定")
        Vendor.OTHER -> null
    }

    /** Opens the vendor's auto-start page, else the app details page. */
    fun openAutoStart(context: Context) {
        val page = when (vendor()) {
            Vendor.HONOR -> ComponentName("com.hihonor.systemmanager", "com.hihonor.systemmanager.startupmgr.ui.StartupNormalAppListActivity")
            Vendor.HUAWEI -> ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity")
            Vendor.XIAOMI -> ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity")
            Vendor.OTHER -> null
        }
        if (page != null) {
            AppTaskGuard.beforeExternalLaunch()
            val opened = runCatching {
                context.startActivity(Intent().setComponent(page).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }.isSuccess
            if (opened) return
        }
        PermissionUtils.openAppDetails(context)
    }
}
