package com.welrovel.app.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.welrovel.app.i18n.I18n
import com.welrovel.app.util.HardeningManager
import com.welrovel.app.util.PermissionUtils

/**
 * Leaves device owner mode (or removes device admin), waits for the admin to be gone,
 * then updates the given states and shows the result.
 */
internal suspend fun removeDeviceAdmin(
    context: Context,
    deviceOwnerOn: MutableState<Boolean>,
    deviceAdminOn: MutableState<Boolean>,
    adminBusy: MutableState<Boolean>,
) {
    if (deviceOwnerOn.value) {
        HardeningManager.exitDeviceOwner(context)
    } else {
        PermissionUtils.removeDeviceAdmin(context)
    }
    // Waits at most 3000 ms. On timeout the result is false and the failure toast is shown.
    val disabled = PermissionUtils.awaitDeviceAdminRemoved(context, 3000L)
    deviceAdminOn.value = PermissionUtils.isDeviceAdminActive(context)
    // The owner flag is cleared only on confirmed removal, while the admin flag always mirrors the
    // live state.
    if (disabled) deviceOwnerOn.value = false
    adminBusy.value = false
    Toast.makeText(
        context,
        if (disabled) I18n.t("设备管理员已关闭，现在可以卸载 App") else I18n.t("关闭失败，请重试"),
        Toast.LENGTH_LONG,
    ).show()
}
