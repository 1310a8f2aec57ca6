/*
 * Draws one selectable payment-method row: an icon, the method name, an optional subtitle and a
 * round selection indicator kept at the right edge. PayMethodRow builds the row from
 * PaymentIconBadge and SelectionIndicator. The caller owns the selection state: it passes
 * `selected` in and handles taps through `onClick`. The isBeiMall flag switches the row to a
 * compact variant with a bigger icon, a lower minimum height and gold subtitle text.
 */
package com.garderex.userapp.feature.order

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.figma_order_check_vector

/**
 * The row holds no state, so the indicator changes only when the caller updates `selected` after
 * `onClick`.
 */
@Composable
private fun PayMethodRow(
    name: String,
    iconRes: DrawableResource,
    subtitle: String,
    selected: Boolean,
    isBeiMall: Boolean = false,
    onClick: () -> Unit
) {
    // The whole row is the tap target. heightIn sets only a minimum, so larger text can still make
    // the row taller.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .noRippleClickable(onClick)
            .heightIn(min = if (isBeiMall) 28.dp else 53.5.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // For example, BeiMall gets a 28dp icon in a row at least 28dp high, while other rows get
        // a 24dp icon in a row at least 53.5dp high.
        PaymentIconBadge(iconRes, size = if (isBeiMall) 28.dp else 24.dp)
        Spacer(Modifier.width(AppSpacing.small))
        // The BeiMall row uses the typography's explicit line height and letter spacing.
        Text(
            name,
            style = AppTypography.body,
            fontWeight = FontWeight.Medium,
            color = TextDark,
            letterSpacing = if (isBeiMall) AppTypography.letterSpacing else TextUnit.Unspecified,
            lineHeight = if (isBeiMall) AppTypography.body.lineHeight else TextUnit.Unspecified
        )
        // This weighted spacer takes all leftover width, which keeps the subtitle and indicator
        // flush right whatever the name's length.
        Spacer(Modifier.weight(1f))
        // A blank subtitle drops both the text and its trailing spacer, so no extra gap appears
        // before the indicator.
        if (subtitle.isNotBlank()) {
            Text(
                subtitle,
                style = AppTypography.hint,
                fontWeight = if (isBeiMall) FontWeight.Medium else FontWeight.Normal,
                color = if (isBeiMall) GoldText else TextWeak,
                letterSpacing = if (isBeiMall) AppTypography.letterSpacing else TextUnit.Unspecified,
                lineHeight = if (isBeiMall) AppTypography.hint.lineHeight else TextUnit.Unspecified
            )
            Spacer(Modifier.width(AppSpacing.small))
        }
        SelectionIndicator(selected)
    }
}

@Composable
private fun PaymentIconBadge(
    resource: DrawableResource,
    size: Dp = 24.dp
) {
    Image(
        painter = painterResource(resource),
        contentDescription = null,
        modifier = Modifier.size(size)
    )
}

@Composable
private fun SelectionIndicator(selected: Boolean) {
    // Clipping before the background makes the gold fill circular. An unselected indicator draws
    // only a border in the same circle shape.
    Box(
        modifier = Modifier
            .size(18.dp)
            .clip(AppShapes.circle)
            .then(
                if (selected) Modifier.background(Gold)
                else Modifier.border(AppBorders.standard, Outline, AppShapes.circle)
            ),
        contentAlignment = Alignment.Center
    ) {
        // The 10dp check mark is drawn only when selected and is centered in the 18dp circle.
        if (selected) {
            Image(
                painter = painterResource(Res.drawable.figma_order_check_vector),
                contentDescription = null,
                modifier = Modifier.size(10.dp)
            )
        }
    }
}

private val Gold = AppColors.actionGold
private val GoldText = AppColors.textGold
val TextDark = AppColors.textPrimary
private val TextWeak = AppColors.textHint
private val Outline = Color(0xFF9CA3AF)
