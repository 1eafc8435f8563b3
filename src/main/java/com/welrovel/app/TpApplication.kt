package com.welrovel.app

import android.app.Application

import com.welrovel.app.analytics.Analytics
import com.welrovel.app.i18n.I18n
import com.welrovel.app.util.LocaleHelper

/**
 * Seeds [I18n] with the language from [LocaleHelper] before first use and
 * initializes [Analytics].
 */
class TpApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // This runs before any activity starts, so the first screen already reads this language.
        I18n.language = LocaleHelper.language(this)
        Analytics.init(this)
    }
}
