package com.welrovel.app.ui

import com.welrovel.app.AppViewModel
import com.welrovel.app.data.AppLanguage

/** Acción de cambio de idioma en el ViewModel. */
private class SetLanguageAction(private val viewModel: AppViewModel) : (AppLanguage) -> Unit {
    /**
     * Passes the AppLanguage as given, with no comparison to the current language here.
     */
    override fun invoke(language: AppLanguage) = viewModel.setLanguage(language)
}
