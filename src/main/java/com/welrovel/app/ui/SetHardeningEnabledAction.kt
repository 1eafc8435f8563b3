package com.welrovel.app.ui

import com.welrovel.app.AppViewModel

/** Acción que activa o desactiva el refuerzo en el ViewModel. */
private class SetHardeningEnabledAction(private val viewModel: AppViewModel) : (Boolean) -> Unit {
    /**
     * The Boolean goes through unchanged: true enables, false disables, as documented above.
     */
    override fun invoke(enabled: Boolean) = viewModel.setHardeningEnabled(enabled)
}
