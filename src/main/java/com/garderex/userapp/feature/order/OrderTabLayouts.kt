/*
 * Draws the two tab rows above the order list: OrderTypeTabItem for the upper row and
 * OrderSubTabItem for the lower. The caller owns the selection state and passes each item its
 * label, active flag, badge text and click callback, so the items only render that state. Both
 * items treat a blank badge as no badge. Both attach taps through noRippleClickable, so a press
 * shows no visual indication. Colours come from shared theme constants, which keeps the two rows
 * consistent.
 */
package com.garderex.userapp.feature.order

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography

/**
 * 订单列表顶部两层 Tab：上排为主 Tab，下排为子 Tab。
 * 各层级可带角标，选中态金色强调（上排底线、下排填充）。
 * 点击不带 ripple 反馈。
 */

private val OrderTabText = AppColors.textPrimary
/**
 * Inactive labels use the hint colour. The gold below drives both the upper-row underline and the
 * sub-tab fill.
 */
private val OrderTabTextInactive = AppColors.textHint
private val OrderTabGold = AppColors.actionGold

@Composable
private fun Modifier.noRippleClickable(onClick: () -> Unit): Modifier {
    // The source is remembered so the same instance persists across recompositions instead of
    // being recreated each time.
    val interactionSource = remember { MutableInteractionSource() }
    return clickable(
        interactionSource = interactionSource,
        indication = null,
        onClick = onClick,
    )
}

@Composable
fun OrderTypeTabItem(
    label: String,
    active: Boolean,
    badge: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Uses isNotBlank, so both "" and "  " mean no badge. A value such as "3" shows the badge and
    // widens the label's end padding.
    val hasBadge = badge.isNotBlank()
    // Modifiers apply from the outside in, so the end gap sits outside both the minimum size and
    // the clickable area.
    Box(
        modifier = modifier
            .padding(end = AppSpacing.tiny)
            .defaultMinSize(minWidth = 66.dp)
            .heightIn(min = 42.dp)
            .noRippleClickable(onClick),
        contentAlignment = Alignment.TopStart,
    ) {
        // With a badge, the end padding grows from small to medium so the label leaves space on
        // the side where the badge is aligned.
        Text(
            text = label,
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(top = AppSpacing.small)
                .padding(start = AppSpacing.small, end = if (hasBadge) AppSpacing.medium else AppSpacing.small),
            color = if (active) OrderTabText else OrderTabTextInactive,
            fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal,
            style = AppTypography.body,
        )
        if (active) {
            // 底部金色短线，上移 8.dp
            Spacer(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .size(width = AppSpacing.large, height = AppSpacing.micro)
                    .offset(y = (-8).dp)
                    .clip(AppShapes.tag)
                    .background(OrderTabGold),
            )
        }
        // The badge is first aligned to the TopEnd of the whole item, then orderTypeBadgePosition
        // is applied to that modifier.
        if (hasBadge) {
            TabCountBadge(
                text = badge,
                style = TabBadgeStyle.OrderType,
                modifier = Modifier.align(Alignment.TopEnd).orderTypeBadgePosition(),
            )
        }
    }
}

@Composable
fun OrderSubTabItem(
    label: String,
    active: Boolean,
    badge: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val hasBadge = badge.isNotBlank()
    val verticalPadding = AppSpacing.small
    // Top padding is added only when a badge is present. It stacks with the vertical padding,
    // giving tiny plus small above the capsule; without a badge only small applies.
    val topPadding = if (hasBadge) AppSpacing.tiny else AppSpacing.none
    Box(
        modifier = modifier
            .padding(top = topPadding)
            .padding(vertical = verticalPadding),
        contentAlignment = Alignment.Center,
    ) {
        // 胶囊最小高度 24.dp，选中时填充金色背景
        Box(
            modifier = Modifier
                .heightIn(min = 24.dp)
                .noRippleClickable(onClick),
            contentAlignment = Alignment.Center,
        ) {
            // The fill is declared before the Text, so it draws behind the label. matchParentSize
            // takes the capsule's size without affecting how the capsule is measured.
            if (active) {
                Box(
                    modifier = Modifier
                        .matchParentSize()
                        .clip(AppShapes.largeCard)
                        .background(OrderTabGold),
                )
            }
            // The horizontal padding sets the capsule's width, and with it the width of the gold
            // fill.
            Text(
                text = label,
                modifier = Modifier.padding(horizontal = AppSpacing.medium),
                color = if (active) OrderTabText else OrderTabTextInactive,
                fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal,
                style = AppTypography.body,
            )
            // Here the badge is aligned to the capsule's TopEnd rather than to the outer box, then
            // passed through subTabBadgePosition.
            if (hasBadge) {
                TabCountBadge(
                    text = badge,
                    style = TabBadgeStyle.SubTab,
                    modifier = Modifier.align(Alignment.TopEnd).subTabBadgePosition(),
                )
            }
        }
    }
}
