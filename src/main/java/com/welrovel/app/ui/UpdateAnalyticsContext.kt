package com.welrovel.app.ui

import com.welrovel.app.analytics.Analytics
import com.welrovel.app.data.AppSettings

/** Refresca el contexto anónimo (tema/idioma) de la analítica. */
internal fun updateAnalyticsContext(s: AppSettings) =
    Analytics.updateContext(s.themeMode.name, s.language.name)
