/*
 * Lays out the body of one group-buy order card inside a Column: a header row, the product block,
 * a divider, then a payment row and a time row. Everything is read from a single GroupBuyV1Order
 * plus the caller's now timestamp, and nothing is stored or changed. Status FINAL_PAYMENT_PENDING
 * switches both bottom rows to final-payment content. As a ColumnScope extension it is drawn
 * inside the order list's GroupBuyCard.
 */
package com.garderex.userapp.feature.groupbuy

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.domain.model.GroupBuyV1Order

@Composable
internal fun ColumnScope.GroupBuyOrderContent(order: GroupBuyV1Order, now: Long) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(AppSpacing.small),
        verticalAlignment = Alignment.Top,
    ) {
        // Blank titles fall back to productName; weight(1f) gives the title only the width
        // left after the badge is measured, so long titles wrap instead of squeezing the
        // badge.
        Text(
            text = order.title.ifBlank { order.productName },
            modifier = Modifier.weight(1f),
            color = Color(0xFF302C27),
            style = AppTypography.sectionTitle.copy(
                fontSize = 15.5.sp,
                lineHeight = 21.75.sp,
                lineHeightStyle = groupBuyListLineHeight,
            ),
        )
        GroupBuyStatusBadge(order.displayStatus, listStyle = true)
    }
    Spacer(Modifier.height(9.5.dp))
    GroupBuyProduct(order, showOrderNo = false)
    Spacer(Modifier.height(9.5.dp))
    HorizontalDivider(thickness = AppBorders.divider, color = Color(0xFFF0EEEA))
    Spacer(Modifier.height(8.25.dp))
    // A blank depositPaid shows a dash; the right side shows the final amount due while
    // awaiting final payment, otherwise the deposit disposition name.
    GroupBuyRow(
        label = "定金实付 ￥${order.depositPaid.ifBlank { "-" }}",
        value = if (order.status == "FINAL_PAYMENT_PENDING") "尾款 ￥${order.finalDue}" else order.depositDispositionName,
        style = AppTypography.body.copy(
            fontSize = 13.sp,
            lineHeight = 19.sp,
            lineHeightStyle = groupBuyListLineHeight,
        ),
        labelColor = Color(0xFF49433B),
        valueColor = Color(0xFF777168),
    )
    Spacer(Modifier.height(7.25.dp))
    // The countdown comes from groupBuyRemaining(deadline, now), so it changes only when the
    // caller passes a new now; other statuses pass an empty value.
    GroupBuyRow(
        label = order.createTime,
        value = if (order.status == "FINAL_PAYMENT_PENDING") groupBuyRemaining(order.deadline, now) else "",
        style = AppTypography.assistLabel.copy(
            fontSize = 11.5.sp,
            lineHeight = 16.75.sp,
            lineHeightStyle = groupBuyListLineHeight,
        ),
        labelColor = Color(0xFF918A80),
        valueColor = Color(0xFF8A6500),
    )
}
