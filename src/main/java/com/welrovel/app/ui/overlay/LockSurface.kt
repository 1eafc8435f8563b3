package com.welrovel.app.ui.overlay

/**
 * The lock overlay now on screen, whichever service added it; parent messages are shown on it
 * first.
 */
object LockSurface {
    @Volatile
    var current: LockOverlayView? = null
        private set

    fun register(view: LockOverlayView) {
        current = view
    }

    /** Clears only if [view] is still the registered one, so a newer overlay stays. */
    fun unregister(view: LockOverlayView) {
        if (current === view) current = null
    }
}
