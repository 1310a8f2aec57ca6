/*
 * Draws a tappable card for one recharge channel: a 32 dp badge, a bold name over a hint-coloured
 * detail line, and a round selection mark at the trailing edge. The caller owns the selected and
 * enabled state and gets taps back through onClick. The card does not change its own selection;
 * RechargeSelectionMark redraws from the selected flag on each recomposition.
 */
package com.garderex.userapp.feature.wallet

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.domain.model.RechargeMethod
import org.jetbrains.compose.resources.painterResource
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.bank_card_filled_wechat
import userapp.shared.generated.resources.zfb_icon

/**
 * Aliases for shared theme colours, so the card and the mark use the same gold, text and hint
 * tones.
 */
private val RechargeGold = AppColors.actionGold
private val RechargeText = AppColors.textPrimary
private val RechargeHint = AppColors.textHint

@Composable
private fun RechargeChannelCard(
    name: String,
    detail: String,
    method: RechargeMethod,
    enabled: Boolean = true,
    selected: Boolean = false,
    onClick: () -> Unit,
) {
    // Modifier order matters here. Clip comes before background, so the surface fill takes the
    // largeCard corners. The click handler sits outside the padding, so the whole card, padding
    // included, can be tapped.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 68.dp)
            .clip(AppShapes.largeCard)
            .background(AppColors.surface)
            .then(
                if (enabled) {
                    // A disabled card gets a plain Modifier and no click handler, so onClick is
                    // never called for it.
                    Modifier.noRippleClickable(onClick)
                } else Modifier,
            )
            // Disabled channels are drawn dimmed.
            .graphicsLayer { alpha = if (enabled) 1f else 0.6f }
            .padding(horizontal = AppSpacing.large),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only YIKE_WECHAT gets the WeChat badge; every other RechargeMethod value falls through
        // to zfb_icon.
        val badgeRes = if (method == RechargeMethod.YIKE_WECHAT) {
            Res.drawable.bank_card_filled_wechat
        } else Res.drawable.zfb_icon
        Image(
            painter = painterResource(badgeRes),
            contentDescription = null,
            modifier = Modifier.size(32.dp),
        )
        Spacer(Modifier.width(AppSpacing.medium))
        // weight(1f) lets the text column take the leftover width, which keeps the selection mark
        // at the trailing edge.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(AppSpacing.micro),
        ) {
            Text(
                name,
                color = RechargeText,
                fontWeight = FontWeight.Bold,
                style = AppTypography.sectionTitle,
            )
            Text(detail, color = RechargeHint, style = AppTypography.hint)
        }
        RechargeSelectionMark(selected)
    }
}

@Composable
private fun RechargeSelectionMark(selected: Boolean) {
    Box(
        modifier = Modifier
            .size(18.dp)
            .then(
                if (selected) {
                    // A selected mark is a filled gold circle. An unselected mark is an empty
                    // circle outlined in the hint colour.
                    Modifier.background(RechargeGold, AppShapes.circle)
                } else Modifier.border(AppBorders.emphasis, RechargeHint, AppShapes.circle),
            ),
        contentAlignment = Alignment.Center,
    ) {
        // The check is drawn only when selected, centred in the 18 dp circle at 10 dp.
        if (selected) {
            CheckMark(Modifier.size(10.dp))
        }
    }
}
