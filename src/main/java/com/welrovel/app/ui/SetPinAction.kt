package com.welrovel.app.ui

import com.welrovel.app.AppViewModel

/** Acción de alta del PIN delegada al ViewModel. */
private class SetPinAction(private val viewModel: AppViewModel) : (String, (String) -> Unit) -> Unit {
    /**
     * Returns Unit, so any result reaches the caller only through onResult.
     */
    override fun invoke(pin: String, onResult: (String) -> Unit) = viewModel.setPin(pin, onResult)
}
