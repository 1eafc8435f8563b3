package com.welrovel.app.ui

import com.welrovel.app.AppViewModel
import com.welrovel.app.data.ThemeMode

/** Acción de cambio de tema en el ViewModel. */
private class SetThemeAction(private val viewModel: AppViewModel) : (ThemeMode) -> Unit {
    /**
     * Passes the ThemeMode as given, with no comparison to the current theme here.
     */
    override fun invoke(theme: ThemeMode) = viewModel.setTheme(theme)
}
