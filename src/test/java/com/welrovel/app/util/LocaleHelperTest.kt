/*
 * Checks that the stored language choice drives both I18n's texts and the locale of contexts from
 * LocaleHelper.wrap, and that wrap restores the choice into I18n when only the stored value
 * survives.
 */
package com.welrovel.app.util

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.welrovel.app.data.AppLanguage
import com.welrovel.app.data.SettingsRepository
import com.welrovel.app.i18n.I18n
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The language chosen in Settings switches I18n's texts and the locale of wrapped contexts. */
@RunWith(RobolectricTestRunner::class)
class LocaleHelperTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val key = "开始设置"

    @Test
    fun chosenLanguageReachesTextsAndContexts() {
        // wrap reads only SharedPreferences, so the zh locale below shows that setLanguage reached
        // LocaleHelper's store.
        runBlocking { SettingsRepository(app).setLanguage(AppLanguage.ZH) }
        // Under ZH a key comes back unchanged.
        assertEquals(key, I18n.t(key))
        assertEquals("zh", LocaleHelper.wrap(app).resources.configuration.locales[0].language)

        LocaleHelper.save(app, AppLanguage.EN)
        assertNotEquals(key, I18n.t(key))
        I18n.language = AppLanguage.ZH // a new process: wrap brings back the stored choice
        assertEquals("en", LocaleHelper.wrap(app).resources.configuration.locales[0].language)
        assertEquals(AppLanguage.EN, I18n.language)

        LocaleHelper.save(app, AppLanguage.SYSTEM)
        // SYSTEM hands back the very same context, so identity is checked rather than the locale.
        assertSame(app, LocaleHelper.wrap(app))
    }
}
