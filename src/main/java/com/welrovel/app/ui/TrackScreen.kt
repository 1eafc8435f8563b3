package com.welrovel.app.ui

import com.welrovel.app.Screen
import com.welrovel.app.analytics.Analytics

/** Registra la analítica de pantalla. */
internal fun trackScreen(currentScreen: Screen?) =
    currentScreen?.let { Analytics.screen(it.toString().lowercase()) }
