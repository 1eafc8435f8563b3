/*
 * Builds the device administrator card: a row with a shield icon, a title and status line, and a
 * switch, followed by a fixed note. Three shared MutableState flags drive it: deviceOwnerOn and
 * deviceAdminOn pick the status text, deviceAdminOn sets the switch position, and adminBusy
 * disables the switch. Turning the switch on hands off to PermissionUtils.requestDeviceAdmin.
 * Turning it off sets adminBusy and launches removeDeviceAdmin in the given coroutine scope with
 * all three flags. The switch never moves itself; it moves only when deviceAdminOn changes.
 */
package com.welrovel.app.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Security
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welrovel.app.i18n.I18n
import com.welrovel.app.ui.theme.WelroVelColors
import com.welrovel.app.util.PermissionUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The flags are owned by the caller; this class reads them and writes only adminBusy, setting it
 * to true before a removal starts.
 */
internal class ParentCenterDeviceAdminCardContent(
    private val colors: WelroVelColors,
    private val context: Context,
    private val scope: CoroutineScope,
    private val deviceOwnerOn: MutableState<Boolean>,
    private val deviceAdminOn: MutableState<Boolean>,
    private val adminBusy: MutableState<Boolean>,
    ) {
    @Composable
    fun ColumnScope.Content() {
                                Row(
                                    horizontalArrangement = Arrangement.Start,
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    Icon(Icons.Rounded.Security, contentDescription = null, modifier = Modifier.size(22.dp), tint = colors.primary)
                                    Spacer(Modifier.width(10.dp))
                                    // Weight 1 gives the text column all the leftover width, which
                                    // keeps the switch at the row's right end.
                                    Column(modifier = Modifier.weight(1f)) {
                                        Text(I18n.t("设备管理员"), color = colors.onSurface, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                                        Text(
                                            text = if (deviceOwnerOn.value) {
                                                I18n.t("加固模式已开启，关闭后可以卸载")
                                            } else if (deviceAdminOn.value) {
                                                I18n.t("已开启，卸载前需要先关闭")
                                            } else {
                                                I18n.t("已关闭，可以直接卸载 App")
                                            },
                                            color = colors.muted,
                                            fontSize = 10.sp,
                                        )
                                    }
                                    Switch(
                                        checked = deviceAdminOn.value,
                                        onCheckedChange = { granted ->
                                            if (granted) {
                                                // No flag is set here, so the switch stays off until
                                                // deviceAdminOn is updated elsewhere after the
                                                // request.
                                                PermissionUtils.requestDeviceAdmin(context)
                                            } else {
                                                // Turning off runs in the background; the switch stays disabled meanwhile
                                                adminBusy.value = true
                                                // Nothing in this handler clears adminBusy, so the
                                                // switch stays disabled until removeDeviceAdmin or
                                                // other code resets it.
                                                scope.launch { removeDeviceAdmin(context, deviceOwnerOn, deviceAdminOn, adminBusy) }
                                            }
                                        },
                                        enabled = !adminBusy.value,
                                        colors = SwitchDefaults.colors(
                                            checkedThumbColor = Color.White,
                                            checkedTrackColor = colors.success,
                                            uncheckedThumbColor = Color.White,
                                            uncheckedTrackColor = colors.line,
                                        ),
                                    )
                                }
                                Spacer(Modifier.height(8.dp))
                                // This note is shown whatever the flags are.
                                Text(
                                    I18n.t("关闭后到点锁屏和防卸载会失效，App 仍可正常使用；需要时再打开即可。"),
                                    color = colors.muted,
                                    fontSize = 10.sp,
                                )
    }
}
