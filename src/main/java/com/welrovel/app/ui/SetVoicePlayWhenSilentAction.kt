package com.welrovel.app.ui

import com.welrovel.app.AppViewModel

/** Acción que activa o desactiva la reproducción de la voz en silencio. */
private class SetVoicePlayWhenSilentAction(private val viewModel: AppViewModel) : (Boolean) -> Unit {
    /**
     * Only forwards the flag; all handling of the setting stays in the ViewModel.
     */
    override fun invoke(enabled: Boolean) = viewModel.setVoicePlayWhenSilent(enabled)
}
