/*
 * Renders one rounded, grain-textured card in a lazy list that shows the timer ring, today's
 * usage, the active limit and a status line. The caller works out every value before building the
 * card; the card itself only picks which text to show. Where several flags are true, the order of
 * the `when` branches decides which one is shown, with ad-hoc first, then grace, then break, then
 * sessions done. All text goes through `I18n.t`, whose keys use `{0}`-style placeholders.
 */
package com.welrovel.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welrovel.app.data.LimitMode
import com.welrovel.app.engine.TimeState
import com.welrovel.app.i18n.I18n
import com.welrovel.app.ui.components.TimerRing
import com.welrovel.app.ui.components.grainOverlay
import com.welrovel.app.ui.theme.WelroVelColors
import com.welrovel.app.ui.theme.heroBrush

/**
 * Holds a fixed snapshot of values, so a new instance must be built to show changed state.
 */
class HomeTimerItem(
    private val colors: WelroVelColors,
    private val timerTitle: String,
    private val timeState: TimeState,
    private val isAdhoc: Boolean,
    private val isGrace: Boolean,
    private val isBreak: Boolean,
    private val isSessionsDone: Boolean,
    private val remainingProgress: Float,
    private val countdownSeconds: Int,
    private val timerLabel: String,
    private val limitSeconds: Int
) {

    /**
     * As an operator extension on `LazyItemScope`, the card can only be called inside a lazy list
     * item block.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        Column(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(26.dp))
                .background(heroBrush())
                .grainOverlay()
                .padding(16.dp)
        ) {
            Text(timerTitle, color = colors.onSurface.copy(alpha = .65f), fontSize = 12.sp)
            // On an exempt day the ring is replaced by a 10 dp gap. Otherwise the ring text gets
            // whole minutes from integer division, so 119 seconds becomes 1.
            if (timeState.exemptToday)
                Spacer(Modifier.height(10.dp))
            else
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    // A parent unlock without remaining grace time shows no countdown
                    TimerRing(
                        remainingProgress,
                        if (isGrace && timeState.graceRemainingSeconds <= 0) I18n.t("不计时") else formatTimer(countdownSeconds / 60),
                        timerLabel
                    )
                }
            Row(
                Modifier.fillMaxWidth(),
                Arrangement.SpaceBetween,
                Alignment.Top
            ) {
                // Minutes are truncated here too, so 359 seconds used shows as 5.
                Text(I18n.t("今日已用 {0} 分钟", timeState.totalUsedSeconds / 60), color = colors.onSurface.copy(alpha = .62f), fontSize = 10.sp)
                Text(
                    when {
                        // Ad-hoc takes priority over sessions mode. Any other mode falls back to
                        // the limit, turned from `limitSeconds` into whole minutes.
                        isAdhoc -> I18n.t("本次 {0} 分钟", timeState.adhocMinutes)
                        timeState.limitMode == LimitMode.SESSIONS -> I18n.t("每次 {0} 分钟", timeState.minutesPerSession)
                        else -> I18n.t("限额 {0}", formatLimit(limitSeconds / 60))
                    },
                    color = colors.onSurface.copy(alpha = .62f),
                    fontSize = 10.sp
                )
            }
            // The status line appears only in these three cases, so the break and sessions-done
            // texts below only show when one of them also holds.
            if (isAdhoc || isGrace || timeState.limitMode == LimitMode.SESSIONS) {
                Spacer(Modifier.height(4.dp))
                Text(
                    when {
                        isAdhoc -> I18n.t("临时计时 · 时间到只能家长解锁")
                        // This uses the same `graceRemainingSeconds > 0` test as the ring, so the
                        // ring and this line agree on whether a grace countdown is running.
                        isGrace -> if (timeState.graceRemainingSeconds > 0)
                            I18n.t("家长解锁中 · {0} 后恢复限制", formatTimer(timeState.graceRemainingSeconds / 60))
                        else
                            I18n.t("家长解锁中 · 本次亮屏不计时，息屏后重新锁定")
                        isBreak -> I18n.t("休息中 · {0} 后继续", formatTimer(timeState.breakRemainingSeconds / 60))
                        // Sessions done is checked before the counter. The counter shows
                        // `sessionsUsed + 1` capped at `sessionsPerDay`, so 3 used of 3 reads 3 /
                        // 3, not 4 / 3.
                        isSessionsDone -> I18n.t("今天的 {0} 次已用完", timeState.sessionsPerDay)
                        else -> I18n.t("第 {0} / {1} 次 · 每次 {2} 分钟",
                            (timeState.sessionsUsed + 1).coerceAtMost(timeState.sessionsPerDay),
                            timeState.sessionsPerDay, timeState.minutesPerSession)
                    },
                    color = colors.onSurface.copy(alpha = .68f),
                    fontSize = 10.sp
                )
            }
        }
    }
}
