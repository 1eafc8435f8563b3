package com.welrovel.app.ui

import com.welrovel.app.AppViewModel

/** Acción que guarda los límites por app. */
private class UpdateAppLimitsAction(private val viewModel: AppViewModel) : (Map<String, Int>) -> Unit {
    /**
     * The full map of app keys to Int limits goes in one call.
     */
    override fun invoke(limits: Map<String, Int>) = viewModel.updateAppLimits(limits)
}
