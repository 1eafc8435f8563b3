package com.welrovel.app.util

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration
import com.welrovel.app.data.AppLanguage
import com.welrovel.app.i18n.I18n
import java.util.Locale

/**
 * The chosen app language. It is kept in SharedPreferences, which attachBaseContext can read
 * synchronously before DataStore is usable; [wrap] applies it to a context and every read or
 * write keeps [I18n.language] in step.
 */
object LocaleHelper {
    private const val PREFS = "time_promise_locale"
    private const val KEY_LANGUAGE = "app_language"

    /** An unknown or missing stored name gives SYSTEM. */
    fun language(context: Context): AppLanguage = runCatching {
        val stored = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_LANGUAGE, null)
        AppLanguage.valueOf(stored ?: AppLanguage.SYSTEM.name)
    }.getOrDefault(AppLanguage.SYSTEM)

    fun save(context: Context, language: AppLanguage) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_LANGUAGE, language.name).apply()
        I18n.language = language
    }

    /** SYSTEM leaves the context as it is; ZH and EN get a context whose configuration has that locale. */
    fun wrap(context: Context): Context {
        val language = language(context)
        I18n.language = language
        val locale = when (language) {
            AppLanguage.SYSTEM -> return context
            AppLanguage.ZH -> Locale.SIMPLIFIED_CHINESE
            AppLanguage.EN -> Locale.ENGLISH
        }
        val config = Configuration(context.resources.configuration)
        config.setLocale(locale)
        return context.createConfigurationContext(config)
    }

    /** The activity behind a (possibly wrapped) context, or null. */
    fun findActivity(context: Context): Activity? {
        var current: Context? = context
        while (current is ContextWrapper) {
            if (current is Activity) return current
            current = current.baseContext
        }
        return null
    }
}
