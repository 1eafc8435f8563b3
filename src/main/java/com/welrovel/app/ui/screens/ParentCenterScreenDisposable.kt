/*
 * Builds the cleanup result for a disposable effect, which detaches the given observer from the
 * owner's lifecycle.
 */
package com.welrovel.app.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** onDispose 块。 */
internal fun ParentCenterScreenDisposable(
    lifecycleOwner: LifecycleOwner,
    observer: LifecycleEventObserver
): DisposableEffectResult {
    return object : DisposableEffectResult {
        override fun dispose() {
            // Removing the observer on dispose stops it from getting lifecycle events after the
            // effect leaves composition.
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }
}
