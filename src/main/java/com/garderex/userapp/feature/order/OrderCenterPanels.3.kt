/*
 * Draws one lock-price order as a fixed-height card whose look and behaviour depend on
 * `order.status`. The card stacks three rows. The first holds the metal icon, the label, a weight
 * tag, the source and a status badge. The second holds the order number and the locked gold price.
 * The third holds the creation time and the total amount. An expired order gets a fourth line with
 * its expire time and a taller card. Only an order with status 0 reacts to taps, and a tap passes
 * the whole order back through `onGoSubmit`.
 */
package com.garderex.userapp.feature.order

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.core.util.formatFixed
import com.garderex.userapp.domain.model.LockPriceCenterOrder
import org.jetbrains.compose.resources.painterResource

/**
 * Colour aliases shared by every text and background in the card, so the palette can be changed in
 * one place.
 */
private val MaterialTextPrimary = AppColors.textPrimary
private val MaterialTextHint = AppColors.textHint
private val MaterialTagBackground = Color(0xFFFFF8E1)
private val MaterialTagText = AppColors.textGold
private val CardBg = AppColors.surface

@Composable
private fun LockPriceCenterCard(order: LockPriceCenterOrder, onGoSubmit: (LockPriceCenterOrder) -> Unit) {
    // Status 2 adds an extra line with the expire time, status 0 makes the card clickable.
    val isExpired = order.status == 2
    val isClickable = order.status == 0
    // The height is fixed rather than measured, and the column is clipped, so anything past this
    // height is cut off. The expired variant is 22dp taller (121 vs 99) to make room for the
    // spacer and the expire-time line added at the bottom.
    val cardHeight = if (isExpired) 121.dp else 99.dp
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(cardHeight)
            .clip(AppShapes.largeCard)
            .background(CardBg)
            .then(
                if (isClickable) Modifier.noRippleClickable { onGoSubmit(order) } else Modifier
            )
            .padding(AppSpacing.medium)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().heightIn(min = 21.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The icon resource is chosen from `metalType`, while the accessibility
                // description reuses the visible `metalLabel`.
                Image(
                    painter = painterResource(materialOrderMetalIcon(order.metalType)),
                    contentDescription = order.metalLabel,
                    modifier = Modifier.width(20.dp).height(16.dp)
                )
                Spacer(Modifier.width(AppSpacing.small))
                Text(
                    text = order.metalLabel,
                    style = AppTypography.inlineAmount,
                    color = MaterialTextPrimary,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1
                )
                Spacer(Modifier.width(AppSpacing.small))
                // The minimum width and height give short weight values a pill of uniform size,
                // and longer text widens it past 66dp.
                Box(
                    modifier = Modifier
                        .heightIn(min = 17.dp)
                        .widthIn(min = 66.dp)
                        .clip(AppShapes.tag)
                        .background(MaterialTagBackground)
                        .padding(horizontal = AppSpacing.compact),
                    contentAlignment = Alignment.Center
                ) {
                    // Weight is formatted with two decimals requested, followed by a gram suffix.
                    Text(
                        text = "克重:${formatFixed(order.weightGrams, 2)}g",
                        style = AppTypography.assistLabel,
                        color = MaterialTagText,
                        fontWeight = FontWeight.Medium,
                        maxLines = 1
                    )
                }
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(AppSpacing.small),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "来源: ${order.accumulateLabel}",
                    style = AppTypography.hint,
                    color = MaterialTextHint,
                    maxLines = 1
                )
                // The badge receives both the numeric status and its display text, so its
                // appearance can follow the same status code that sets this card's height and
                // clickability.
                MaterialOrderStatusBadge(order.status, order.statusText)
            }
        }

        Spacer(Modifier.height(AppSpacing.medium))

        Row(
            modifier = Modifier.fillMaxWidth().heightIn(min = 14.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // `weight(1f)` measures this text after the fixed-width price on the right, so a long
            // order number is shortened with an ellipsis instead of pushing the price out of the
            // row.
            Text(
                text = "订单号: ${formatLockPriceOrderNo(order.orderNo)}",
                style = AppTypography.hint,
                color = MaterialTextHint,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f).padding(end = AppSpacing.small)
            )
            Text(
                text = "金价 ¥ ${formatFixed(order.lockPriceYuan, 2)}/克",
                style = AppTypography.hint,
                color = MaterialTextPrimary,
                maxLines = 1
            )
        }

        Spacer(Modifier.height(AppSpacing.small))

        Row(
            modifier = Modifier.fillMaxWidth().heightIn(min = 14.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Same layout as the order-number row: the creation time yields space and ellipsizes
            // so the bold amount always shows in full.
            Text(
                text = "创建时间: ${order.createTime}",
                style = AppTypography.hint,
                color = MaterialTextHint,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f).padding(end = AppSpacing.small)
            )
            Text(
                text = "金额 ¥ ${formatFixed(order.totalAmountYuan, 2)}",
                style = AppTypography.body,
                color = MaterialTextPrimary,
                fontWeight = FontWeight.Bold,
                maxLines = 1
            )
        }

        // Only status 2 reaches this branch, matching the taller `cardHeight` chosen above.
        if (isExpired) {
            Spacer(Modifier.height(AppSpacing.small))
            // A blank or whitespace-only `expireTime` is shown as a dash rather than an empty
            // value after the label.
            Text(
                text = "过期时间: ${order.expireTime.ifBlank { "—" }}",
                style = AppTypography.hint,
                color = MaterialTextHint,
                maxLines = 1
            )
        }
    }
}
