package com.welrovel.app.ui

import com.welrovel.app.AppViewModel

/** Acción que envía un mensaje al padre o madre. */
private class SendMessageToParentAction(private val viewModel: AppViewModel) : (String, (Boolean, String?) -> Unit) -> Unit {
    /**
     * The text is sent as given; onResult gets a Boolean plus a String.
     */
    override fun invoke(message: String, onResult: (Boolean, String?) -> Unit) = viewModel.sendMessageToParent(message, onResult)
}
