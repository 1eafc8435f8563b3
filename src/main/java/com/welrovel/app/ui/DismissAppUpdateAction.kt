package com.welrovel.app.ui

import com.welrovel.app.AppViewModel

/** Acción que descarta la actualización avisada en el ViewModel. */
private class DismissAppUpdateAction(private val viewModel: AppViewModel) : () -> Unit {
    /**
     * No argument names the update, so the ViewModel must know which to dismiss.
     */
    override fun invoke() = viewModel.dismissAppUpdate()
}
