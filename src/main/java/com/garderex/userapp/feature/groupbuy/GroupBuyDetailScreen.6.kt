/*
 * Renders the purchase section of a group-buy detail screen from the screen state, the product
 * detail and the selected spec option. Data flows one way: shown values come from option,
 * state.quantity and detail.quota. Every user action goes back out as a GroupBuyDetailEvent
 * through onEvent, and nothing is changed locally. Blank option strings fall back to placeholder
 * text so no metric or selector renders empty.
 */
package com.garderex.userapp.feature.groupbuy

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.domain.model.GroupBuyProductDetail
import com.garderex.userapp.domain.model.GroupBuySpecOption
import org.jetbrains.compose.resources.painterResource
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.group_order_icon
import userapp.shared.generated.resources.group_quantity_icon
import userapp.shared.generated.resources.group_spec_icon

// Purchase card: the spec metrics, the spec selector and the quantity stepper.
@Composable
private fun GroupDetailPurchaseCard(
    state: GroupBuyDetailState,
    detail: GroupBuyProductDetail,
    option: GroupBuySpecOption,
    onEvent: (GroupBuyDetailEvent) -> Unit
) {
    // Clip comes before background so the surface colour takes the card shape, and the horizontal
    // padding then applies inside the card to all three rows.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(AppShapes.card)
            .background(AppColors.surface)
            .padding(horizontal = AppSpacing.small)
    ) {
        // Each of the three metrics has weight 1f, so they split the width left after the icon and
        // spacer equally, with a MetricDivider between neighbours.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = AppSpacing.small),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Image(
                painter = painterResource(Res.drawable.group_order_icon),
                contentDescription = null,
                modifier = Modifier.size(16.dp)
            )
            Spacer(modifier = Modifier.width(AppSpacing.small))
            // A blank weight shows "--" instead of an empty value.
            AttributeMetric(
                value = option.weight.ifBlank { "--" },
                label = "克重",
                modifier = Modifier.weight(1f)
            )
            MetricDivider()
            // A blank laborCost becomes "0.00", giving "￥0.00/g", while "12.5" gives "￥12.5/g";
            // the string is shown as given, not reformatted.
            AttributeMetric(
                value = "￥${option.laborCost.ifBlank { "0.00" }}/g",
                label = "工费",
                modifier = Modifier.weight(1f)
            )
            MetricDivider()
            // Same blank fallback as the labour cost, but with no per-gram suffix.
            AttributeMetric(
                value = "￥${option.additionalFee.ifBlank { "0.00" }}",
                label = "附加费",
                modifier = Modifier.weight(1f)
            )
        }
        GroupDetailDivider()
        // remember keyed on onEvent keeps the same click lambda across recompositions until
        // onEvent itself changes; a blank suk shows the selection prompt instead.
        GroupDetailSelector(
            icon = Res.drawable.group_spec_icon,
            title = "选择规格",
            value = option.suk.ifBlank { "请选择规格" },
            onClick = remember(onEvent) { { onEvent(GroupBuyDetailEvent.OpenSpecSheet) } }
        )
        GroupDetailDivider()
        // heightIn keeps this row at least 44dp tall even when its content is shorter.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 44.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Image(
                painter = painterResource(Res.drawable.group_quantity_icon),
                contentDescription = null,
                modifier = Modifier.size(16.dp)
            )
            Spacer(modifier = Modifier.width(AppSpacing.small))
            // Weight 1f lets the label take the free space, pushing the stepper to the row's end.
            Text(
                text = "数量",
                modifier = Modifier.weight(1f),
                color = groupText,
                style = AppTypography.body
            )
            // quota is coerced to at least 1, so a detail.quota of 0 or -3 is passed as 1. The
            // callbacks only send ChangeQuantity(-1) or ChangeQuantity(1), and this card applies
            // no bound to state.quantity itself.
            GroupQuantityStepper(
                quantity = state.quantity,
                quota = detail.quota.coerceAtLeast(1),
                onDecrease = remember(onEvent) { { onEvent(GroupBuyDetailEvent.ChangeQuantity(-1)) } },
                onIncrease = remember(onEvent) { { onEvent(GroupBuyDetailEvent.ChangeQuantity(1)) } }
            )
        }
    }
}
