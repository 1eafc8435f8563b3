package com.welrovel.app.ui.overlay

import android.content.Context
import android.graphics.PixelFormat
import android.util.Log
import android.view.View
import android.view.WindowManager
import com.welrovel.app.data.ThemeMode

/**
 * A parent message in a window of its own, used when no lock overlay is on screen. One message
 * shows at a time; a new one replaces the last. Touched on the main thread only.
 */
object MessageOverlay {
    private const val TAG = "MessageOverlay"
    private var view: View? = null
    private var windowManager: WindowManager? = null

    /** Shows the message in an app overlay window (needs the overlay permission). */
    fun show(context: Context, text: String, title: String, themeMode: ThemeMode) {
        val wm = context.getSystemService(WindowManager::class.java) ?: return
        showInService(context, text, title, wm, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, themeMode)
    }

    /** Shows the message through a service's [wm] with the window [type] the service may use. */
    fun showInService(
        context: Context,
        text: String,
        title: String,
        wm: WindowManager,
        type: Int,
        themeMode: ThemeMode,
    ) {
        dismiss()
        val layer = messageCard(context, title, text, overlayPalette(themeMode)) { dismiss() }
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT,
            type,
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
            PixelFormat.TRANSLUCENT,
        )
        runCatching {
            wm.addView(layer, params)
            view = layer
            windowManager = wm
        }.onFailure { Log.w(TAG, "cannot show message type=$type", it) }
    }

    fun dismiss() {
        val layer = view ?: return
        view = null
        runCatching { windowManager?.removeViewImmediate(layer) }
        windowManager = null
    }
}
