/*
 * Draws the spec-picker bottom sheet for a group-buy product as one stateless composable: every
 * value it shows and every change it makes arrives through parameters, so the caller owns the
 * selected spec, quantity and sheet visibility. Taps only invoke the callbacks. The highlighted
 * chip is chosen by comparing selectedKey with each option's selectionKey. The fee line and the
 * confirm button read selectedOption instead, so the caller must keep those two values consistent.
 */
package com.garderex.userapp.feature.groupbuy

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.domain.model.GroupBuyProductDetail
import com.garderex.userapp.domain.model.GroupBuySpecOption

// Body of the spec-picker sheet: title row, product summary, spec chips,
// quantity stepper and confirm button.
@Composable
private fun ColumnScope.GroupSpecSheetContent(
    title: String,
    options: List<GroupBuySpecOption>,
    selectedOption: GroupBuySpecOption?,
    onDismiss: () -> Unit,
    imageUrl: String,
    detail: GroupBuyProductDetail?,
    price: String,
    selectedKey: String?,
    onSelect: (GroupBuySpecOption) -> Unit,
    quantity: Int,
    onDecrease: () -> Unit,
    onIncrease: () -> Unit,
) {
    // The 410dp minimum keeps the sheet from collapsing when there are few or no spec options, so
    // it does not jump in size as content changes.
    Column(
        modifier = Modifier.fillMaxWidth().heightIn(min = 410.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Title and close mark share one Box, so the title stays centred across the full width
        // while the close mark is pinned to the end and calls onDismiss.
        Box(
            modifier = Modifier.fillMaxWidth().heightIn(min = 50.dp).padding(horizontal = AppSpacing.large),
            contentAlignment = Alignment.Center
        ) {
            Text("选择规格", color = groupText, fontWeight = FontWeight.Normal, style = AppTypography.pageTitle)
            Text(
                "×",
                modifier = Modifier.align(Alignment.CenterEnd).detailClick(onDismiss),
                color = Color(0xFF555555),
                fontWeight = FontWeight.Light,
                style = AppTypography.largeSymbol,
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = AppSpacing.large),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The thumbnail is cropped to a fixed 82dp square. The clip comes before the border
            // and background so both follow the card shape, and the store name, when present,
            // serves as the accessibility description.
            AsyncImage(
                model = imageUrl,
                contentDescription = detail?.product?.storeName,
                modifier = Modifier.size(82.dp).clip(AppShapes.card)
                    .border(AppBorders.hairline, Color(0xFFF1F3F8), AppShapes.card).background(AppColors.surface),
                contentScale = ContentScale.Crop,
            )
            Spacer(Modifier.width(AppSpacing.small))
            // Weight 1f lets the price column take whatever width the 82dp image and spacer leave.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Bottom alignment sets the small currency sign on the same lower edge as the
                // larger price figure.
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Bottom) {
                    Text("¥", color = groupRed, fontWeight = FontWeight.Bold, style = AppTypography.symbol)
                    Text(price, color = groupRed, fontWeight = FontWeight.Bold, style = AppTypography.keyData)
                }
                Spacer(Modifier.height(AppSpacing.tiny))
                // A missing or blank fee falls back to the literal "0.00", so the line always
                // shows two numbers; for example, a null selectedOption gives both fees as 0.00.
                val laborCost = selectedOption?.laborCost?.takeIf { it.isNotBlank() } ?: "0.00"
                val additionalFee =
                    selectedOption?.additionalFee?.takeIf { it.isNotBlank() } ?: "0.00"
                // Held to one line with an ellipsis so long fee strings cannot push the layout
                // taller.
                Text(
                    text = "工费¥$laborCost/g  附加费¥$additionalFee/件",
                    color = Color(0xFF555555),
                    style = AppTypography.hint,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        Spacer(Modifier.height(AppSpacing.large))
        Text(
            text = title,
            modifier = Modifier.padding(horizontal = AppSpacing.large),
            color = Color(0xFF555555),
            style = AppTypography.body,
        )
        Spacer(Modifier.height(AppSpacing.medium))
        // With no options, a notice replaces the chip row, and no selection callback can be
        // triggered from this sheet.
        if (options.isEmpty()) {
            Text(
                text = "该商品暂无可选规格",
                modifier = Modifier.padding(horizontal = AppSpacing.large, vertical = AppSpacing.small),
                color = groupHint,
                style = AppTypography.hint,
            )
        } else {
            // The padding comes after horizontalScroll, so it insets the chips inside the
            // scrolling content and scrolls away with them rather than fixing a margin on the
            // viewport.
            Row(
                modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())
                    .padding(horizontal = AppSpacing.large),
                horizontalArrangement = Arrangement.spacedBy(AppSpacing.small),
                verticalAlignment = Alignment.Top,
            ) {
                // Chips are matched by selectionKey. Two options sharing a key would therefore
                // both appear selected, and a null selectedKey highlights none.
                options.forEach { option ->
                    val selected = selectedKey == option.selectionKey
                    // Clip precedes background so the fill takes the tag shape. A selected chip
                    // gets the gold fill and white text, and an unselected one a pale fill with
                    // normal text.
                    Box(
                        modifier = Modifier.heightIn(min = 36.dp).clip(AppShapes.tag)
                            .background(if (selected) groupGold else Color(0xFFFEF2CD))
                            .detailClick { onSelect(option) }.padding(horizontal = AppSpacing.section),
                        contentAlignment = Alignment.Center,
                    ) {
                        // A blank suk shows the "default spec" label, so a chip is never empty.
                        Text(
                            option.suk.ifBlank { "默认规格" },
                            color = if (selected) Color.White else groupText,
                            fontWeight = FontWeight.Medium,
                            style = AppTypography.body,
                        )
                    }
                }
            }
        }
        Spacer(Modifier.height(AppSpacing.large))
        // A thin Box acts as the divider. Padding is applied before height, so the line is inset
        // to match the content margins.
        Box(
            modifier = Modifier.fillMaxWidth().padding(horizontal = AppSpacing.large).height(AppBorders.divider)
                .background(Color(0xFFBBBBBB))
        )
        Row(
            modifier = Modifier.fillMaxWidth().heightIn(min = 54.dp).padding(horizontal = AppSpacing.large),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("兑换数量", modifier = Modifier.weight(1f), color = Color(0xFF555555), style = AppTypography.body)
            // The quota passed on is never below 1. A null detail or a quota of 0 both give 1,
            // while a quota of 5 passes through as 5.
            GroupQuantityStepper(
                quantity,
                detail?.quota?.coerceAtLeast(1) ?: 1,
                onDecrease,
                onIncrease
            )
        }
        Spacer(Modifier.height(AppSpacing.small))
        // Confirm is enabled only once selectedOption is non-null, and it calls onDismiss just
        // like the close mark; any confirm-specific handling has to happen in that shared
        // callback.
        GroupSubmitButton(
            label = "确定",
            isEnabled = selectedOption != null,
            modifier = Modifier.fillMaxWidth().padding(horizontal = AppSpacing.large),
            onClick = onDismiss
        )
        Spacer(Modifier.height(AppSpacing.medium))
    }
}
