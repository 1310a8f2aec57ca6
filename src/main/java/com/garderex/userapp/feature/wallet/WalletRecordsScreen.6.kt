/*
 * Renders one stock-movement record as a shadowed card, built only from the WalletActivityRecord
 * passed in and holding no state of its own. The record's tab drives most of the variation: a
 * STORAGE record gets the increase amount color, a taller header row and, when it has a status
 * message, a status badge, while every other tab gets the decrease color and a plain header.
 * Helper functions keyed on the record supply the badge text and colors and the amount text. The
 * palette constants at the top are shared, read-only, by every card.
 */
package com.garderex.userapp.feature.wallet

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
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppElevation
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.domain.model.WalletActivityRecord
import com.garderex.userapp.domain.model.WalletRecordTab

private val StockRecordsCardBg = Color.White

private val StockRecordsText = AppColors.textPrimary

private val StockRecordsHint = AppColors.textHint

/**
 * The divider and both amount colors are literal ARGB values rather than theme tokens, so changing
 * AppColors leaves them as they are.
 */
private val StockRecordsDivider = Color(0xFFF0F0F0)

private val StockRecordsIncrease = Color(0xFF27AE60)

private val StockRecordsDecrease = Color(0xFFE84C3D)

// Card for a single stock record: order line, status tag, title, amount, metal tag and time.
@Composable
private fun StockRecordCard(
    record: WalletActivityRecord
) {
    // Every tab value other than STORAGE takes the decrease styling.
    val isStorage = record.tab == WalletRecordTab.STORAGE
    val amountColor = if (isStorage) StockRecordsIncrease else StockRecordsDecrease
    // Modifier order matters here. The shadow is drawn before the clip and with clip = false, so
    // the rounded clip does not cut it off. The background comes after the clip, so it fills only
    // the rounded shape, and padding comes last, so content sits inside that fill. The test tag
    // embeds record.key, so keys must differ between records for a test to find one card.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .shadow(
                elevation = AppElevation.floating,
                shape = AppShapes.card,
                clip = false,
                ambientColor = Color.Black.copy(alpha = 0.04f),
                spotColor = Color.Black.copy(alpha = 0.04f)
            )
            .clip(
                AppShapes.card
            )
            .background(StockRecordsCardBg)
            .padding(AppSpacing.large)
            .testTag("stock_records_card_${record.key}"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Storage records get a 21dp minimum header height, matching the badge's minimum, so their
        // header stays the same height whether or not the badge shows; other records use 14dp.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = if (isStorage) 21.dp else 14.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // An order number that is empty or whitespace-only is shown as "--". weight(1f) gives
            // this label the leftover width, and it ellipsizes on one line, so the badge is never
            // pushed off the row.
            Text(
                text = "订单编号: ${record.orderNo.ifBlank { "--" }}",
                modifier = Modifier.weight(1f),
                color = StockRecordsHint,
                style = AppTypography.hint,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // The badge shows only for STORAGE records with a non-blank statusMessage, yet its
            // text and colors come from record.status; the message only decides visibility.
            if (isStorage && record.statusMessage.isNotBlank()) {
                Spacer(modifier = Modifier.width(AppSpacing.small))
                val statusColors = stockStorageStatusColors(record.status)
                Box(
                    modifier = Modifier
                        .heightIn(min = 21.dp)
                        .widthIn(min = 49.dp)
                        .clip(AppShapes.tag)
                        .background(statusColors.background)
                        .padding(horizontal = AppSpacing.small),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = stockStorageStatusText(record.status),
                        color = statusColors.foreground,
                        style = AppTypography.assistLabel,
                        fontWeight = FontWeight.Medium,
                        maxLines = 1
                    )
                }
            }
        }
        // Equal medium gaps above and below a divider of AppBorders.divider thickness separate the
        // header from the body.
        Spacer(modifier = Modifier.height(AppSpacing.medium))
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(AppBorders.divider)
                .background(StockRecordsDivider)
        )
        Spacer(modifier = Modifier.height(AppSpacing.medium))
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(AppSpacing.medium)
        ) {
            // The title takes all width the amount does not use, so a long title wraps downward
            // instead of squeezing the single-line amount. Top alignment keeps the amount level
            // with the title's first line.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 19.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                Text(
                    text = record.title,
                    modifier = Modifier.weight(1f),
                    color = StockRecordsText,
                    style = AppTypography.sectionTitle,
                    fontWeight = FontWeight.Bold
                )
                Spacer(modifier = Modifier.width(AppSpacing.small))
                // The amount string comes from the record through stockRecordAmountText, and its
                // color is chosen by tab above.
                Text(
                    text = stockRecordAmountText(record),
                    color = amountColor,
                    style = AppTypography.inlineAmount,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.End,
                    maxLines = 1
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                StockRecordMetalTag(record.metalTypeName)
                // This weighted spacer pushes the time to the right edge whatever the width of the
                // metal tag.
                Spacer(modifier = Modifier.weight(1f))
                // createTime is displayed exactly as stored, with no formatting here.
                Text(
                    text = record.createTime,
                    color = StockRecordsHint,
                    style = AppTypography.hint,
                    textAlign = TextAlign.End,
                    maxLines = 1
                )
            }
        }
    }
}
