package com.welrovel.app.ui

import com.welrovel.app.AppViewModel

/** Acción que regenera el código de recuperación en el ViewModel. */
private class RegenerateRecoveryCodeAction(private val viewModel: AppViewModel) : ((String) -> Unit) -> Unit {
    /**
     * Only a callback is taken; the new code string arrives through onResult.
     */
    override fun invoke(onResult: (String) -> Unit) = viewModel.regenerateRecoveryCode(onResult)
}
