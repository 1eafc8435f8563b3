package com.welrovel.app.ui

import com.welrovel.app.AppViewModel
import com.welrovel.app.PinCheck

/** Acción de verificación del PIN delegada al ViewModel. */
private class VerifyPinAction(private val viewModel: AppViewModel) : (String, (PinCheck) -> Unit) -> Unit {
    /**
     * The PIN is passed as typed; the PinCheck verdict arrives through onResult.
     */
    override fun invoke(pin: String, onResult: (PinCheck) -> Unit) = viewModel.verifyPin(pin, onResult)
}
