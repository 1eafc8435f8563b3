package com.welrovel.app.ui

import com.welrovel.app.AppViewModel
import com.welrovel.app.data.RuleConfig

/** Acción que completa el onboarding en el ViewModel. */
private class CompleteOnboardingAction(private val viewModel: AppViewModel) : (RuleConfig) -> Unit {
    /**
     * Hands the RuleConfig straight to the ViewModel, with no check done here.
     */
    override fun invoke(config: RuleConfig) = viewModel.completeOnboarding(config)
}
