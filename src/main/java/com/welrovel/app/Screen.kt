/*
 * Lists the destinations the app can move between as a sealed interface, so a when expression over
 * a Screen can cover every case. Each destination is a single object except VoiceRecord, which
 * carries the VoiceSlot it is for.
 */
package com.welrovel.app

import com.welrovel.app.data.VoiceSlot

/** Top-level navigation destinations. */
sealed interface Screen {
    data object Welcome : Screen
    data object Home : Screen
    data object ParentGate : Screen
    data object ParentCenter : Screen
    data object VoiceSlots : Screen
    /**
     * As a data class, two VoiceRecord screens are equal only when their slots are equal.
     */
    data class VoiceRecord(val slot: VoiceSlot) : Screen
    data object LeaveMessage : Screen
    data object LockPreview : Screen
    data object Settings : Screen
    data object PinSetup : Screen
    data object PinReset : Screen
    data object PinChange : Screen
    data object Permissions : Screen
    data object SettingsPermissions : Screen
    data object Advanced : Screen
    data object RemoteSetup : Screen
    data object Report : Screen
    data object Hardening : Screen
    data object HardeningLock : Screen
    data object Rules : Screen
    data object AppLimits : Screen
    data object Rewards : Screen
    data object RewardsHistory : Screen
    data object Protection : Screen
    data object TimeSetup : Screen
}
