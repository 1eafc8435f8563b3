package com.welrovel.app.ui

import com.welrovel.app.AppViewModel

/** Acción que activa o desactiva el acceso biométrico en el ViewModel. */
private class SetBiometricAction(private val viewModel: AppViewModel) : (Boolean) -> Unit {
    /**
     * Forwards the flag as is, without any local check before the ViewModel call.
     */
    override fun invoke(enabled: Boolean) = viewModel.setBiometric(enabled)
}
