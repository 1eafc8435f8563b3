package com.welrovel.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.welrovel.app.i18n.I18n
import com.welrovel.app.ui.theme.WelroVelColors

/**
 * Row content that shows the add label in the primary color at the default Text size. Click
 * handling and the enabled state belong to the enclosing button.
 */
internal class RewardsAddLabelContent(
    private val colors: WelroVelColors,
) : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(scope: RowScope, composer: Composer, changed: Int) {
        if ((changed and 0x11) == 0x10 && composer.skipping) composer.skipToGroupEnd() else {
            if (isTraceInProgress()) traceEventStart(1221943191, changed, -1, "com.welrovel.app.ui.screens.RewardsScreen.<anonymous>.<anonymous> (Rewards.kt:182)")
            Text(I18n.t("加时"), null, colors.primary, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131066)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
