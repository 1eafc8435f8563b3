/*
 * Builds a full-screen lock page from plain Android views, fills it from a TimeState, and can lay
 * a parent-message card over it. The constructor stacks text rows and buttons in a scrolling
 * column and binds a default TimeState. Later bind calls change the colours, texts and button
 * visibility of the same views in place: the palette comes from the state's theme mode and the
 * wording from its lock reason. Buttons only call the public callback properties, which do nothing
 * until the owner assigns them. showMessage keeps at most one message layer on top. The internal
 * helpers below build and style the text views, buttons and message card.
 */
package com.welrovel.app.ui.overlay

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.welrovel.app.data.ThemeMode
import com.welrovel.app.engine.LockReason
import com.welrovel.app.engine.TimeState
import com.welrovel.app.i18n.I18n
import androidx.compose.ui.graphics.toArgb
import com.welrovel.app.ui.screens.minutes
import com.welrovel.app.ui.screens.timeText
import com.welrovel.app.ui.theme.CandyColors
import com.welrovel.app.ui.theme.KidsColors
import com.welrovel.app.ui.theme.SimpleColors

/**
 * 全屏锁定遮罩：由无障碍服务和 GuardService 通过 WindowManager.addView 显示。内容与
 * HardeningLockScreen 相同（锁定原因、用量、按钮），用普通 View 搭建，服务里不需要 Compose 的
 * 生命周期宿主。按钮只调用回调，跳转由添加遮罩的服务决定。
 */
class LockOverlayView(context: Context) : FrameLayout(context) {
    /**
     * Each button lambda calls through these properties when it is clicked, so callbacks assigned
     * after construction still take effect.
     */
    var onUnlock: () -> Unit = {}
    var onUnlockOnly: () -> Unit = {}
    var onUnlockToday: () -> Unit = {}
    var onLeaveMessage: () -> Unit = {}
    var onReplay: () -> Unit = {}
    var onLeave: () -> Unit = {}
    var onEmergency: () -> Unit = {}

    /**
     * This holds the palette from the last bind, so showMessage styles its card in the same theme
     * as the lock page.
     */
    private var palette = overlayPalette(ThemeMode.KIDS)
    private val column = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(24), dp(32), dp(24), dp(24))
    }
    /**
     * The header and button labels are translated once, at construction. Only the texts set in
     * bind are translated again on each call.
     */
    private val header = overlayText(context, I18n.t("时间约定") + " · " + I18n.t("管控中"), 13f, bold = true)
    private val titleView = overlayText(context, "", 30f, bold = true, center = true)
    private val subtitleView = overlayText(context, "", 12f, center = true)
    private val usedRow = overlayText(context, "", 12f)
    private val remainingRow = overlayText(context, "", 12f)
    private val replayButton = overlayButton(context, I18n.t("再听一遍爸爸妈妈的话")) { onReplay() }
    private val messageButton = overlayButton(context, I18n.t("给家长留言")) { onLeaveMessage() }
    private val unlockOnlyButton = overlayButton(context, I18n.t("仅解锁本次（不计时）")) { onUnlockOnly() }
    private val parentButton = overlayButton(context, I18n.t("家长验证")) { onUnlock() }
    // 时间被修改时：家长验证后按今天的规则重新计算
    private val todayButton = overlayButton(context, I18n.t("按今天规则继续")) { onUnlockToday() }
    // 单个应用超限时只需离开该应用
    private val leaveButton = overlayButton(context, I18n.t("去玩别的")) { onLeave() }
    private val emergencyButton = overlayButton(context, I18n.t("紧急呼叫")) { onEmergency() }
    /**
     * This is the message card currently on top, or null when there is none.
     */
    private var messageLayer: View? = null

    init {
        // The overlay takes every touch, so nothing underneath can be reached.
        isClickable = true
        // The order of this list is the top-to-bottom order on screen.
        listOf(header, titleView, subtitleView, usedRow, remainingRow, replayButton, messageButton,
            unlockOnlyButton, parentButton, todayButton, leaveButton, emergencyButton).forEach {
            // Every child spans the full width. The title gets a 48dp top margin and the rest
            // 10dp, which dp() converts to pixels.
            column.addView(it, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
                .apply { topMargin = dp(if (it === titleView) 48 else 10) })
        }
        // As on the hardening lock page, the emergency call shows only with telephony.
        if (!context.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            // GONE removes the button from the layout, not just from view. bind never resets this
            // button's visibility, so the decision stays for the life of the view.
            emergencyButton.visibility = View.GONE
        }
        // The ScrollView lets the column scroll when it is taller than the screen, for example
        // with a large font or in landscape.
        addView(ScrollView(context).apply { addView(column) }, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        // The initial bind gives the views a background, colours and texts before any real state
        // arrives.
        bind(TimeState())
    }

    /** Shows the lock reason and the used and remaining time of [state]. */
    fun bind(state: TimeState) {
        // Each call builds a new gradient and resets colours, texts and visibility, so bind can be
        // repeated on every state change.
        palette = overlayPalette(state.themeMode)
        background = GradientDrawable(GradientDrawable.Orientation.TL_BR, palette.gradient)
        // Only these five text views take the palette's text colour. Button text colours are set
        // in styleButton.
        listOf(header, titleView, subtitleView, usedRow, remainingRow).forEach { it.setTextColor(palette.text) }
        titleView.text = title(state)
        subtitleView.text = subtitle(state)
        // For APP_LIMIT, the rows show the one app's figures instead of the daily totals. An app
        // with no entry in appUsageSeconds shows 0 used.
        if (state.reason == LockReason.APP_LIMIT) {
            usedRow.text = I18n.t("该应用已用") + "  " + minutes(state.appUsageSeconds[state.limitedAppPackage] ?: 0)
            remainingRow.text = I18n.t("该应用剩余") + "  " + minutes(state.limitedAppRemainingSeconds)
        } else {
            usedRow.text = I18n.t("今日已用") + "  " + minutes(state.totalUsedSeconds)
            remainingRow.text = I18n.t("剩余额度") + "  " + minutes(state.remainingSeconds)
        }
        // The "today's rules" button appears only for TAMPER and the leave button only for
        // APP_LIMIT. The other buttons stay visible for every reason.
        todayButton.visibility = if (state.reason == LockReason.TAMPER) View.VISIBLE else View.GONE
        leaveButton.visibility = if (state.reason == LockReason.APP_LIMIT) View.VISIBLE else View.GONE
        // The unlock-once button is the only one filled with the primary colour. The rest get the
        // translucent white style.
        styleButton(unlockOnlyButton, palette, primary = true)
        listOf(replayButton, messageButton, parentButton, todayButton, leaveButton, emergencyButton)
            .forEach { styleButton(it, palette, primary = false) }
    }

    /** Shows a parent message above the lock page until it is dismissed. */
    fun showMessage(title: String, text: String) {
        // Any existing layer is removed first, so a second message replaces the first instead of
        // stacking on top of it.
        messageLayer?.let { removeView(it) }
        // The dismiss lambda reads messageLayer when it is clicked and removes whichever layer is
        // current at that moment.
        val card = messageCard(context, title, text, palette) {
            messageLayer?.let { removeView(it) }
            messageLayer = null
        }
        messageLayer = card
        // The card is added after the ScrollView, so it draws on top of the lock page and takes
        // its touches.
        addView(card, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    /**
     * The embedded line breaks split each title into two centred lines. The else branch covers
     * every reason not listed here.
     */
    private fun title(state: TimeState): String = when (state.reason) {
        LockReason.BEDTIME -> I18n.t("现在是\n休息时间")
        LockReason.BEFORE_START -> I18n.t("还没到\n开始时间")
        // When limitedAppLabel is null, a fixed placeholder name is used instead.
        LockReason.APP_LIMIT -> I18n.t("「{0}」\n时间用完啦", state.limitedAppLabel ?: "这个应用")
        LockReason.TAMPER -> I18n.t("检测到\n时间被修改")
        LockReason.BREAK -> I18n.t("休息一下\n再继续")
        LockReason.TIMER_ENDED -> I18n.t("时间到啦\n交给家长吧")
        LockReason.FORCED -> I18n.t("家长已锁定设备")
        LockReason.SESSIONS_DONE -> I18n.t("今天的次数\n用完啦")
        else -> I18n.t("今天的时间\n用完啦")
    }

    /**
     * For BREAK, the seconds are translated first and the result is inserted into the outer
     * template, so both strings go through I18n.
     */
    private fun subtitle(state: TimeState): String = when (state.reason) {
        LockReason.BEDTIME -> I18n.t("{0} 后可继续", state.bedtimeEndMinutes.timeText())
        LockReason.BEFORE_START -> I18n.t("{0} 后才能开始使用", state.playStartMinutes.timeText())
        LockReason.APP_LIMIT -> I18n.t("剩余 {0}", minutes(state.limitedAppRemainingSeconds))
        LockReason.TAMPER -> I18n.t("可能是系统自动校时，请家长验证后继续")
        LockReason.FORCED -> I18n.t("请家长解锁")
        LockReason.BREAK -> I18n.t("{0} 后可以开始下一段", I18n.t("{0} 秒", state.breakRemainingSeconds))
        LockReason.TIMER_ENDED -> I18n.t("这次计时结束了，请找家长解锁")
        else -> I18n.t("明天 00:00 重置 · 剩余 {0}", minutes(state.remainingSeconds))
    }

    /**
     * The conversion truncates toward zero. For example, 24dp at density 2.625 gives 62.99, so 62
     * pixels.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()
}

/** The lock gradient, text and primary colours of each theme (the palettes of ui/theme/Theme.kt). */
internal class OverlayPalette(val gradient: IntArray, val text: Int, val primary: Int)

/**
 * The when has no else branch, so it compiles only while these three branches cover every
 * ThemeMode.
 */
internal fun overlayPalette(mode: ThemeMode): OverlayPalette {
    val colors = when (mode) {
        ThemeMode.SIMPLE -> SimpleColors
        ThemeMode.CANDY -> CandyColors
        ThemeMode.KIDS -> KidsColors
    }
    /**
     * Compose Colors are converted to ARGB ints for the View system. The gradient keeps as many
     * stops as lockGradient has.
     */
    return OverlayPalette(colors.lockGradient.map { it.toArgb() }.toIntArray(), colors.onSurface.toArgb(), colors.primary.toArgb())
}

/**
 * TextView.setTextSize with a bare float is read as sp, so sizeSp scales with the user's font
 * size.
 */
internal fun overlayText(context: Context, text: String, sizeSp: Float, bold: Boolean = false, center: Boolean = false) =
    TextView(context).apply {
        this.text = text
        textSize = sizeSp
        if (bold) typeface = Typeface.DEFAULT_BOLD
        if (center) gravity = Gravity.CENTER_HORIZONTAL
    }

internal fun overlayButton(context: Context, text: String, onClick: () -> Unit) =
    Button(context).apply {
        this.text = text
        // isAllCaps = false keeps the labels exactly as written, instead of in the button style's
        // capitals.
        isAllCaps = false
        setOnClickListener { onClick() }
    }

/**
 * The button's background is replaced with a flat rounded rectangle, so every call sets both the
 * fill and the text colour again.
 */
internal fun styleButton(button: Button, palette: OverlayPalette, primary: Boolean) {
    // The radius is 16dp converted to pixels with the button's own display density.
    val radius = 16 * button.resources.displayMetrics.density
    button.background = GradientDrawable().apply {
        cornerRadius = radius
        // Non-primary buttons are white at alpha 200 of 255, about 78% opaque, so the gradient
        // shows through faintly.
        setColor(if (primary) palette.primary else Color.argb(200, 255, 255, 255))
    }
    button.setTextColor(if (primary) Color.WHITE else palette.text)
}

/**
 * A dimmed full-size layer with a card showing a parent message; its button calls [onDismiss].
 * Used on the lock overlay and in MessageOverlay's own window.
 */
internal fun messageCard(
    context: Context,
    title: String,
    text: String,
    palette: OverlayPalette,
    onDismiss: () -> Unit,
): View {
    // All sizes here are in pixels derived from density, and pad is 20dp.
    val density = context.resources.displayMetrics.density
    val pad = (20 * density).toInt()
    val card = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(pad, pad, pad, pad)
        background = GradientDrawable().apply {
            cornerRadius = 18 * density
            setColor(Color.WHITE)
        }
        addView(overlayText(context, title, 18f, bold = true).apply { setTextColor(palette.text) })
        addView(overlayText(context, text, 15f).apply { setTextColor(palette.text); setPadding(0, pad / 2, 0, pad) })
        addView(overlayButton(context, I18n.t("知道了"), onDismiss).also { styleButton(it, palette, primary = true) })
    }
    // The outer layer dims everything beneath with black at alpha 150. Because it is clickable,
    // taps outside the card are consumed, so only the card's button dismisses it.
    return FrameLayout(context).apply {
        setBackgroundColor(Color.argb(150, 0, 0, 0))
        isClickable = true
        addView(card, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER)
            .apply { setMargins(pad, pad, pad, pad) })
    }
}
