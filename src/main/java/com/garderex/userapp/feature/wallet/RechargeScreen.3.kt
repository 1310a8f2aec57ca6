/*
 * Draws the two-step progress card for the wallet recharge screen from a single step index. Each
 * step is a marker dot, a gap and a label in one row, with a bar between the steps. Highlighting
 * depends only on which index equals step.
 */
package com.garderex.userapp.feature.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography

/**
 * Theme aliases for the card: gold fills the active step's dot, and the primary and hint text
 * colors set the active label apart from the other one.
 */
private val RechargeGold = AppColors.actionGold
private val RechargeText = AppColors.textPrimary
private val RechargeHint = AppColors.textHint

// Progress card of the recharge screen: a row of step labels with a marker
// for each step and a connecting bar after the first step.
@Composable
private fun RechargeProgressCard(step: Int) {
    // heightIn keeps the card at least 41dp tall but lets it grow if the text needs more room.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 41.dp)
            .background(AppColors.surface)
            .border(AppBorders.hairline, AppColors.border)
            .padding(horizontal = AppSpacing.large, vertical = AppSpacing.small),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only the step whose index equals step is highlighted: 0 marks the first, 1 the second,
        // and any other value, such as 2 or -1, leaves both inactive.
        listOf("1. 选择方式", "2. 填写信息").forEachIndexed { index, label ->
            val selected = index == step
            Box(
                Modifier
                    .size(8.dp)
                    .clip(AppShapes.circle)
                    .background(if (selected) RechargeGold else Color(0xFFE5E5E5)),
            )
            Spacer(Modifier.width(AppSpacing.small))
            Text(
                label,
                color = if (selected) RechargeText else RechargeHint,
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                style = AppTypography.body,
            )
            // Since the bar follows only the first label, it always sits between the steps. The
            // two equal-weight spacers split the leftover width around the fixed 60dp bar, which
            // keeps it centered. They use up all the free space, so SpaceBetween has nothing left
            // to spread.
            if (index == 0) {
                Spacer(Modifier.weight(1f))
                Box(
                    Modifier
                        .width(60.dp)
                        .height(2.dp)
                        .background(Color(0xFFE5E5E5)),
                )
                Spacer(Modifier.weight(1f))
            }
        }
    }
}
