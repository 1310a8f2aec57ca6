/*
 * Draws two pieces of a group-buy order fulfilment screen: a product row for one order and a
 * labelled amount line for a price breakdown. The two composables don't call each other. Both
 * share the app theme tokens and the same red accent for the paid tag, highlighted values and
 * badges.
 */
package com.garderex.userapp.feature.groupbuy

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.domain.model.GroupBuyV1Order

// Product row of an order: image, name, quantity line, order number and a paid tag.
@Composable
fun GroupBuyFulfillmentProduct(order: GroupBuyV1Order) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        GroupBuyImage(url = order.image, modifier = Modifier.size(56.dp))
        // weight(1f) gives this column the width left over by the 56dp image and the paid tag, so
        // long names wrap instead of pushing the tag off the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(order.productName, color = Color(0xFF2F2F2F), fontWeight = FontWeight.SemiBold, style = AppTypography.sectionTitle.copy(fontSize = 14.5.sp))
            // Normal products show only the count, others show grams times count. With weight 500
            // and quantity 2 the next line reads "500g × 2件", and quantity 3 on a normal product
            // reads "3件".
            val productQuantity = if (order.normalProduct) {
                "${order.quantity}"
            } else {
                "${order.weight}g × ${order.quantity}"
            }
            Text("${productQuantity}件", color = AppColors.textSecondary, style = AppTypography.hint, modifier = Modifier.padding(top = AppSpacing.tiny))
            GroupBuyOrderNumber(
                orderNumber = order.no,
                style = AppTypography.assistLabel.copy(fontSize = 10.sp),
                modifier = Modifier.padding(top = 3.5.dp)
            )
        }
        // The 84dp cap lets the tag wrap onto more lines rather than taking width from the column.
        Text("货款已付清", modifier = Modifier.widthIn(max = 84.dp), color = Color(0xFFE9422F), style = AppTypography.body, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.End)
    }
}

// Labelled amount line; an optional badge sits between the label and the value.
@Composable
fun GroupBuyFulfillmentAmount(
    label: String,
    value: String,
    highlight: Boolean = false,
    total: Boolean = false,
    badge: String = "",
) {
    // Total rows get 11dp vertical padding instead of 7dp, and larger semi-bold text, to set them
    // apart from ordinary lines.
    Row(
        Modifier.fillMaxWidth().padding(vertical = if (total) 11.dp else 7.dp),
        horizontalArrangement = Arrangement.spacedBy(9.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Text(label, color = Color(0xFF555555), style = AppTypography.body.copy(fontSize = 13.sp), fontWeight = if (total) FontWeight.SemiBold else FontWeight.Normal)
        // A blank or whitespace-only badge is not drawn at all.
        if (badge.isNotBlank()) {
            // Only one child takes weight(1f): this badge when shown, or the value otherwise.
            // wrapContentWidth(End) pushes the badge to the right, next to the value. Background
            // comes before padding, so the tag colour fills the padded area.
            Text(badge, color = Color(0xFFE9422F), style = AppTypography.assistLabel.copy(fontSize = 10.sp), modifier = Modifier.weight(1f).wrapContentWidth(Alignment.End).background(Color(0xFFFFF1E8), AppShapes.tag).padding(horizontal = AppSpacing.tiny, vertical = 1.5.dp))
        }
        // Without a badge the value takes the spare width and right-aligns its text. With a badge
        // it keeps its natural width at the row end.
        Text(value, modifier = if (badge.isBlank()) Modifier.weight(1f) else Modifier, color = if (highlight) Color(0xFFE9422F) else AppColors.textBody, style = AppTypography.body.copy(fontSize = if (total) 15.sp else 13.sp), fontWeight = if (total) FontWeight.SemiBold else FontWeight.Normal, textAlign = TextAlign.End)
    }
}
