/*
 * Draws one row of a gold-bar exchange list: a label column with the bar type, stock and per-gram
 * fee, beside a minus, count and plus stepper. The row keeps no state of its own. The caller
 * passes in the current count, whether each step is allowed, and the callbacks, so all counting
 * and limits are handled outside.
 */
package com.garderex.userapp.feature.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography

/**
 * This one colour is used for both the stepper's outline and the line under a row, so the two
 * always match.
 */
private val ExchangeDivider = Color(0xFFF5F5F5)

// One gold bar's label, stock and stepper controls, with an optional bottom divider.
@Composable
private fun InventoryRow(
    item: GoldBarInventoryItem,
    count: Int,
    canDecrease: Boolean,
    canIncrease: Boolean,
    showDivider: Boolean,
    onDecrease: () -> Unit,
    onIncrease: () -> Unit,
) {
    // The outer Box lets the divider sit on the bottom edge without adding height, and the 60dp
    // minimum keeps rows even. The test tag adds the item id, so each row can be found by its id.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 60.dp)
            .testTag("metal_exchange_inventory_" + item.id),
        contentAlignment = Alignment.Center,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = AppSpacing.medium, vertical = AppSpacing.small),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives this column all the space the fixed stepper leaves, so a long bar
            // name wraps instead of pushing the stepper away.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(end = AppSpacing.small),
                verticalArrangement = Arrangement.spacedBy(AppSpacing.micro),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = item.barType,
                    color = WTextDark,
                    style = AppTypography.body,
                    fontWeight = FontWeight.Bold,
                )
                // The fee goes through formatMetalExchangeRate before the per-gram unit is added.
                Text(
                    text = "库存: ${item.stock}件  工费：${formatMetalExchangeRate(item.feePerGram)}元/克",
                    color = WTextHint,
                    style = AppTypography.assistLabel,
                )
            }

            // The 92dp width is the sum of its parts: a 28dp minus cell, a 36dp count box and a
            // 28dp plus cell.
            Row(
                modifier = Modifier
                    .width(92.dp)
                    .heightIn(min = 28.dp)
                    .clip(AppShapes.card)
                    .border(AppBorders.standard, ExchangeDivider, AppShapes.card),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The caller decides the enabled flags, so limits such as zero count or available
                // stock are never checked here.
                StepperCell("-", 28.dp, canDecrease, onDecrease)
                Box(
                    modifier = Modifier
                        .width(36.dp)
                        .heightIn(min = 28.dp)
                        .background(WCardBg),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = "${count}件",
                        color = WTextDark,
                        style = AppTypography.body,
                        fontWeight = FontWeight.Bold,
                    )
                }
                StepperCell("+", 28.dp, canIncrease, onIncrease)
            }
        }

        // The divider is drawn after the Row, so it paints over the row's bottom edge instead of
        // sitting below it.
        if (showDivider) {
            Box(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .height(AppBorders.divider)
                    .background(ExchangeDivider),
            )
        }
    }
}
