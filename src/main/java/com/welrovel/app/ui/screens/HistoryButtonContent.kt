package com.welrovel.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.History
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welrovel.app.i18n.I18n
import com.welrovel.app.ui.theme.WelroVelColors

/**
 * Row content of the history TextButton: a 14 dp muted icon, a 5 dp gap, then an 11 sp muted
 * label. The enclosing button handles the click.
 */
internal class HistoryButtonContent(
    private val colors: WelroVelColors,
) : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(scope: RowScope, composer: Composer, changed: Int) {
        // Skips re-emitting when the parent reports no change and the composer allows skipping.
        if ((changed and 0x11) == 0x10 && composer.skipping) composer.skipToGroupEnd() else {
            if (isTraceInProgress()) traceEventStart(-243250250, changed, -1, "com.welrovel.app.ui.screens.RewardsScreen.<anonymous>.<anonymous> (Rewards.kt:150)")
            Icon(Icons.Rounded.History, null, Modifier.size(14.dp), colors.muted, composer, 432, 0)
            Spacer(Modifier.width(5.dp), composer, 6)
            Text(I18n.t("查看加时记录"), null, colors.muted, 11.sp, null, null, null, 0L, null, null, 0L, 0, false,
                0, 0, null, null, composer, 3072, 0, 131058)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
