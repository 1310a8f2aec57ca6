/*
 * Builds the fulfillment section of an order screen: a bordered gradient card with a fixed header,
 * into which callers place label/value rows, pickup-store rows or a highlighted verification code.
 * OrderFulfillmentCard supplies the ColumnScope, so the other composables are meant to be called
 * inside its content lambda. All pieces share FulfillmentText, so the whole section keeps one
 * tint. PickupStoreRows maps a PickupStoreInfo onto four rows and adds a retry line only when
 * info.error is non-null.
 */
package com.garderex.userapp.feature.order

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography

private val FulfillmentText = Color(0xFF6D550F)
private val FulfillmentBorder = Color(0xFFEDC34A)

/**
 * The clip comes before the background, so the gradient is cut to the card shape. The border uses
 * the same shape, so its outline matches the clipped edge.
 */
@Composable
fun OrderFulfillmentCard(content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(AppShapes.card)
            .background(Brush.linearGradient(colors = listOf(Color(0xFFFFFDF2), Color(0xFFFFE27A))))
            .border(width = AppBorders.standard, color = FulfillmentBorder, shape = AppShapes.card)
    ) {
        // The header has no outer padding, so its translucent background spans the card edge to
        // edge. Caller content gets its own padded Column below it.
        Text(
            text = "履约信息",
            modifier = Modifier
                .fillMaxWidth()
                .background(color = AppColors.surface.copy(alpha = 0.35f))
                .padding(AppSpacing.cardContent),
            color = FulfillmentText,
            style = AppTypography.sectionTitle
        )
        Column(
            modifier = Modifier.padding(horizontal = AppSpacing.cardContent, vertical = AppSpacing.small),
            content = content
        )
    }
}

/**
 * After the spacing gap, the label and value split the row width 36 to 64. Because both are
 * top-aligned, a long value that wraps makes the row taller while the label stays on its first
 * line. The modifier parameter styles only the Row. The divider is emitted after every row,
 * including the last one.
 */
@Composable
fun FulfillmentInfoRow(label: String, value: String, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = AppSpacing.small),
        horizontalArrangement = Arrangement.spacedBy(AppSpacing.small),
        verticalAlignment = Alignment.Top
    ) {
        Text(
            label,
            modifier = Modifier.weight(0.36f),
            color = FulfillmentText,
            style = AppTypography.hint
        )
        Text(
            value,
            modifier = Modifier.weight(0.64f),
            color = FulfillmentText,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.End,
            style = AppTypography.hint
        )
    }
    HorizontalDivider(thickness = AppBorders.divider, color = FulfillmentText.copy(alpha = 0.16f))
}

/**
 * Rows always appear in this fixed order. A field holding an empty string still produces its row
 * and divider, with a blank value cell.
 */
@Composable
fun PickupStoreRows(info: PickupStoreInfo, onRetry: () -> Unit) {
    FulfillmentInfoRow("自提门店", info.name)
    FulfillmentInfoRow("自提地址", info.address)
    FulfillmentInfoRow("联系电话", info.phone)
    FulfillmentInfoRow("营业时间", info.businessHours)
    // Tapping the error message retries loading the store info
    info.error?.let {
        // Unlike the info rows, this error line gets no divider.
        Text(
            text = it,
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onRetry)
                .padding(vertical = AppSpacing.small),
            color = AppColors.error,
            style = AppTypography.hint
        )
    }
}

@Composable
fun PickupVerificationCode(label: String, code: String, groupBuy: Boolean = false) {
    // The first vertical padding is applied before the background and border, so it acts as
    // spacing outside the box. The 68dp minimum height and the later padding apply inside the
    // border. The 36 to 64 weights match FulfillmentInfoRow, so the code lines up with the rows
    // above it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = AppSpacing.medium)
            .background(color = AppColors.surface.copy(alpha = 0.78f), shape = AppShapes.card)
            .border(width = AppBorders.standard, color = FulfillmentText.copy(alpha = 0.26f), shape = AppShapes.card)
            .heightIn(min = 68.dp)
            .padding(horizontal = AppSpacing.medium, vertical = AppSpacing.small),
        horizontalArrangement = Arrangement.spacedBy(AppSpacing.small),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, modifier = Modifier.weight(0.36f), color = FulfillmentText, fontWeight = FontWeight.Bold, style = AppTypography.hint)
        Text(
            code,
            modifier = Modifier.weight(0.64f),
            color = FulfillmentText,
            textAlign = TextAlign.End,
            // Group-buy codes are shown in a larger font
            style = if (groupBuy) {
            // Both fontSize and lineHeight are overridden here, and the line height comes from
            // AppTypography.proportionalLineHeight instead of keyData's own value.
            AppTypography.keyData.copy(fontSize = 28.sp, lineHeight = AppTypography.proportionalLineHeight)
        } else {
            AppTypography.keyData
        }
        )
    }
}
