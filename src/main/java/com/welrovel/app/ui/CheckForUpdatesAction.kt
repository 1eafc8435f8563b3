package com.welrovel.app.ui

import com.welrovel.app.AppViewModel

/** Acción de comprobación de actualización en el ViewModel. */
private class CheckForUpdatesAction(private val viewModel: AppViewModel) : () -> Unit {
    /**
     * Starts the check with no input and hands nothing back to the caller.
     */
    override fun invoke() = viewModel.checkForUpdates()
}
