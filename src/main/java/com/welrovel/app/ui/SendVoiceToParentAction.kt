package com.welrovel.app.ui

import com.welrovel.app.AppViewModel
import com.welrovel.app.audio.RecordedVoice

/** Acción que envía un mensaje de VOZ al padre o madre. */
private class SendVoiceToParentAction(private val viewModel: AppViewModel) : (RecordedVoice, (Boolean, String?) -> Unit) -> Unit {
    /**
     * The RecordedVoice is passed as is; onResult reports a Boolean flag plus a String.
     */
    override fun invoke(voice: RecordedVoice, onResult: (Boolean, String?) -> Unit) = viewModel.sendVoiceToParent(voice, onResult)
}
