/*
 * The two full-width buttons of the app: a filled one in the palette's primary colour for the
 * main action of a page, and an outlined one for the alternative action beside or below it.
 */
package com.welrovel.app.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welrovel.app.ui.theme.LocalWelroVelColors

/** 主按钮：主色填充，禁用时变灰。 */
@Composable
fun PrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    // Colours come from the WelroVel palette composition local, not from MaterialTheme, so the
    // button follows whichever palette the app has selected.
    val colors = LocalWelroVelColors.current
    // The caller's modifier comes first and the full width and 50dp height are chained after it,
    // so every primary button keeps the same size. When enabled is false, the container switches
    // to the line colour and the label to muted.
    Button(
        onClick = onClick,
        modifier = modifier.fillMaxWidth().height(50.dp),
        enabled = enabled,
        shape = RoundedCornerShape(18.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = colors.primary,
            contentColor = colors.onPrimary,
            disabledContainerColor = colors.line,
            disabledContentColor = colors.muted,
        ),
    ) {
        // The label is 15sp Bold; the secondary button uses the same size at SemiBold.
        Text(text, fontSize = 15.sp, fontWeight = FontWeight.Bold)
    }
}

/** 次按钮：描边、主色文字。 */
@Composable
fun SecondaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    // Same palette lookup as PrimaryButton, so both buttons on a page share one theme.
    val colors = LocalWelroVelColors.current
    // The border is chosen from enabled here because BorderStroke is not part of the button colour
    // set: primary at 40% alpha when enabled, the line colour when disabled.
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.fillMaxWidth().height(50.dp),
        enabled = enabled,
        shape = RoundedCornerShape(18.dp),
        border = BorderStroke(1.dp, if (enabled) colors.primary.copy(alpha = 0.4f) else colors.line),
        colors = ButtonDefaults.outlinedButtonColors(
            containerColor = colors.surface,
            contentColor = colors.primary,
            disabledContentColor = colors.muted,
        ),
    ) {
        Text(text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    }
}
