package com.welrovel.app.ui

import com.welrovel.app.AppViewModel

/** Acción que completa el alta remota en el ViewModel. */
private class FinishRemoteSetupAction(private val viewModel: AppViewModel) : () -> Unit {
    /**
     * Takes no input; finishing remote setup is left entirely to the ViewModel.
     */
    override fun invoke() = viewModel.finishRemoteSetup()
}
