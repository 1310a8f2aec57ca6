/*
 * Renders a group-buy order as a Compose row with the product image beside a column of text lines,
 * and prints order numbers so that they can wrap. GroupBuyProduct picks one of three layouts from
 * its flags: detail (largest image plus a quantity line), order list (title, product and spec,
 * then the order number through GroupBuyOrderNumber) and compact (muted product line plus a
 * quantity and price line). The paid flag adds a status line in any layout.
 */
package com.garderex.userapp.feature.groupbuy

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.setText
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.domain.model.GroupBuyV1Order

/**
 * Centres the text in its line box without trimming, so the compact 12.5sp text sits mid-line
 * within its 19.5sp line height.
 */
private val GroupBuyListLineHeight = LineHeightStyle(
    alignment = LineHeightStyle.Alignment.Center,
    trim = LineHeightStyle.Trim.None
)

@Composable
fun GroupBuyProduct(
    order: GroupBuyV1Order,
    paid: Boolean = false,
    showOrderNo: Boolean = true,
    detail: Boolean = false
) {
    // Only the compact layout (showOrderNo false) shrinks the hint style; both other layouts use
    // hint unchanged.
    val detailTextStyle = if (showOrderNo) {
        AppTypography.hint
    } else {
        AppTypography.hint.copy(fontSize = 12.5.sp, lineHeight = 19.5.sp, lineHeightStyle = GroupBuyListLineHeight)
    }
    Row(
        horizontalArrangement = Arrangement.spacedBy(AppSpacing.small),
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.fillMaxWidth()
    ) {
        GroupBuyImage(
            url = order.image,
            modifier = Modifier.size(if (detail) 86.dp else if (showOrderNo) 59.dp else 49.dp)
        )
        Column(
            verticalArrangement = Arrangement.spacedBy(if (showOrderNo) AppSpacing.tiny else AppSpacing.none),
            modifier = Modifier.weight(1f)
        ) {
            // A blank title falls back to productName; compact mode shows product and spec as its
            // first line instead.
            val title = if (showOrderNo) order.title.ifBlank { order.productName } else "${order.productName} ${order.specName}"
            Text(
                text = title,
                color = if (showOrderNo) AppColors.textPrimary else Color(0xFF716B63),
                style = when {
                    // Order matters: detail overrides the 14.5sp list size.
                    detail -> AppTypography.sectionTitle
                    showOrderNo -> AppTypography.sectionTitle.copy(fontSize = 14.5.sp)
                    else -> detailTextStyle
                }
            )
            Text(
                text = if (showOrderNo) "${order.productName} ${order.specName}" else "${order.quantity} 件 | ${order.priceLabel} ￥${order.salePrice}${order.priceUnit}",
                color = if (showOrderNo) AppColors.textSecondary else Color(0xFF716B63),
                style = detailTextStyle
            )
            if (detail) {
                // Weighted products use the per-item weight, or totalWeight when that is blank:
                // weight "", totalWeight "500" and quantity 3 give "500g × 3件".
                val quantityText = if (order.normalProduct) {
                    "${order.quantity}"
                } else {
                    "${order.weight.ifBlank { order.totalWeight }}g × ${order.quantity}"
                }
                Text(text = "$quantityText件", color = AppColors.textSecondary, style = AppTypography.hint)
            }
            if (showOrderNo) {
                GroupBuyOrderNumber(orderNo = order.no, label = "订单号：", style = AppTypography.hint)
            }
            if (paid) {
                Text(text = "货款已付清", color = AppColors.success, style = AppTypography.hint)
            }
        }
    }
}

@Composable
fun GroupBuyOrderNumber(
    orderNo: String,
    modifier: Modifier = Modifier,
    label: String = "订单号 ",
    style: TextStyle = AppTypography.assistLabel
) {
    // The unbroken string is what accessibility services read.
    val fullText = "$label$orderNo"
    // Zero-width spaces let long order numbers wrap; semantics keep the plain text
    Text(
        text = label + orderNo.toCharArray().joinToString("\u200b"),
        modifier = modifier.clearAndSetSemantics { text = AnnotatedString(fullText) },
        color = AppColors.textHint,
        style = style
    )
}
