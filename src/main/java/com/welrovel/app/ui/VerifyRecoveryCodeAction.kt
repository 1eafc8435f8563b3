package com.welrovel.app.ui

import com.welrovel.app.AppViewModel

/** Acción de verificación del código de recuperación en el ViewModel. */
private class VerifyRecoveryCodeAction(private val viewModel: AppViewModel) : (String, (Boolean) -> Unit) -> Unit {
    /**
     * The code is forwarded as typed; onResult receives the ViewModel's Boolean answer.
     */
    override fun invoke(code: String, onResult: (Boolean) -> Unit) = viewModel.verifyRecoveryCode(code, onResult)
}
