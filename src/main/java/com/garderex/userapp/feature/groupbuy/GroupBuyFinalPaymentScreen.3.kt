/*
 * Renders pieces of the group-buy final payment screen: a residual-material deduction row with a
 * top-up prompt, then balance and Alipay payment rows, plus a primary-action helper and an address
 * picker sheet. Nothing here changes state itself; every tap is sent as a
 * GroupBuyFinalPaymentEvent through onEvent, so the shown selection and top-up prompt change only
 * when the caller passes a new GroupBuyFinalPaymentState.
 */
package com.garderex.userapp.feature.groupbuy

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.domain.model.Address
import com.garderex.userapp.domain.model.GroupBuyOrder
import com.garderex.userapp.feature.order.OrderBottomSheet

/**
 * Emits several sibling composables with no container of its own, so the caller's parent layout
 * decides how they stack.
 */
@Composable
private fun PaymentMethodsSection(
    state: GroupBuyFinalPaymentState,
    onEvent: (GroupBuyFinalPaymentEvent) -> Unit,
    order: GroupBuyOrder,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = AppSpacing.small),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text("余料抵扣", style = AppTypography.body, color = groupText, fontWeight = FontWeight.Medium)
            // residualWeight is shown as it comes, with a "g" suffix and no rounding or unit
            // conversion.
            Text("可用余料：${order.residualWeight}g", style = AppTypography.assistLabel, color = groupHint)
        }
        // The top-up chip shows only while materialInsufficient is true, and tapping it sends
        // TopUpMaterial, the same event primaryAction sends in that case.
        if (state.materialInsufficient) {
            Text(
                text = "余料不足，去补料",
                modifier = Modifier
                    .clip(AppShapes.largeCard)
                    .background(Color(0x15FD5F3C))
                    .finalClick { onEvent(GroupBuyFinalPaymentEvent.TopUpMaterial) }
                    .padding(horizontal = AppSpacing.small, vertical = AppSpacing.compact),
                style = AppTypography.hint,
                color = groupRed,
            )
        }
    }
    Box(modifier = Modifier.fillMaxWidth().height(AppBorders.divider).background(Color(0xFFF2F2F2)))

    // Only the balance row has a subtitle: the balance held in fen (hundredths of a yuan) is
    // turned into yuan text by fenToYuan.
    GroupPaymentMethodRow(
        method = GroupBuyPayMethod.BALANCE,
        selected = state.paymentMethod == GroupBuyPayMethod.BALANCE,
        subtitle = state.balanceFen.fenToYuan(),
        onClick = { onEvent(GroupBuyFinalPaymentEvent.SelectPayment(GroupBuyPayMethod.BALANCE)) },
    )
    Box(modifier = Modifier.fillMaxWidth().height(AppBorders.divider).background(Color(0xFFF2F2F2)))
    GroupPaymentMethodRow(
        method = GroupBuyPayMethod.ALIPAY,
        selected = state.paymentMethod == GroupBuyPayMethod.ALIPAY,
        onClick = { onEvent(GroupBuyFinalPaymentEvent.SelectPayment(GroupBuyPayMethod.ALIPAY)) },
    )
}

// Primary button: top up material first when it is insufficient, otherwise pay.
private fun primaryAction(onEvent: (GroupBuyFinalPaymentEvent) -> Unit, state: GroupBuyFinalPaymentState) {
    onEvent(if (state.materialInsufficient) GroupBuyFinalPaymentEvent.TopUpMaterial else GroupBuyFinalPaymentEvent.Pay)
}

@Composable
private fun GroupAddressSheet(
    addresses: List<Address>,
    selectedAddressId: Long,
    onSelect: (Long) -> Unit,
    onManage: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Picking or managing an address only forwards the callback. OrderBottomSheet closes only
    // through onDismiss, so closing after a pick is left to the caller.
    OrderBottomSheet(onDismiss = onDismiss) {
        AddressPickerSheetContent(
            addresses = addresses,
            selectedId = selectedAddressId,
            onSelect = onSelect,
            onManage = onManage,
        )
    }
}
