/*
 * Renders one WithdrawOrder as a white rounded card and holds no state of its own, so each
 * recomposition rebuilds it from the order and the submitting flag. The fulfillment type decides
 * which number row, tracking button and method text appear. Taps never change anything here: they
 * go back to the caller through the callbacks, carrying the express number, the order id or the
 * reservation id.
 */
package com.garderex.userapp.feature.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.money.formatGramsFixed3
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.domain.model.FulfillmentType
import com.garderex.userapp.domain.model.WithdrawOrder
import com.garderex.userapp.feature.order.ShipmentTrackingButton

// Pickup order card of the metal exchange list: the weight and price header, the order number,
// creation time and pickup rows, and the checkout button.
private val ExchangePrimaryText = Color(0xFF222222)
/**
 * Private colors and shape shared only by this card's texts and container.
 */
private val ExchangeSecondaryText = Color(0xFF888888)
private val ExchangePrice = Color(0xFFE84C3D)
private val ExchangeCardShape = RoundedCornerShape(10.dp)

@Composable
private fun PickupOrderCard(
    order: WithdrawOrder,
    submitting: Boolean,
    onCheckout: (Long) -> Unit,
    onCopyExpressNo: (String) -> Unit,
    onCancel: (String) -> Unit,
    onOpenPickupInfo: (Long) -> Unit
) {
    // The checkout row exists only when statusCode is exactly 0; any other code leaves the card
    // with information rows only.
    val allowCheckout = order.statusCode == 0
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(ExchangeCardShape)
            .background(Color.White)
            .padding(AppSpacing.medium),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.small)
    ) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            // The weight source is weightText when it has non-blank content, otherwise
            // order.weight.formatGrams(); either string then goes through formatGramsFixed3, and
            // the column takes all width not used by the price.
            MetalAndWeight(
                order.metal.code,
                formatGramsFixed3(order.weightText.takeIf { it.isNotBlank() } ?: order.weight.formatGrams()),
                Modifier.weight(1f)
            )
            // A blank realTimePrice shows as "--", giving "金价 ¥--/g" instead of an empty amount.
            Text(
                "金价 ¥${order.realTimePrice.takeIf { it.isNotBlank() } ?: "--"}/g",
                color = ExchangePrice,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.End,
                style = AppTypography.body
            )
        }
        // Computed once and reused by the number row, the tracking button and the fulfillment
        // method text.
        val isDelivery = order.fulfillmentType == FulfillmentType.DELIVERY
        // Delivery orders show the express number or a placeholder while it is blank, and pickup
        // orders show orderNo. The copy action is built only for a delivery order with a non-blank
        // express number, so a pickup order, or one whose express number is still blank, gets a
        // null action.
        ExchangeInfoLine(
            label = if (isDelivery) "快递单号" else "提货单号",
            value = if (isDelivery)
                order.expressNo.ifBlank { "发货后将在此处显示快递单号" }
            else order.orderNo,
            action = order.expressNo.takeIf { isDelivery && it.isNotBlank() }?.let { { onCopyExpressNo(it) } }
        )
        // The tracking button gets the fixed "PLATE_EXCHANGE" source, the numeric order id as a
        // string, and the express number, which may still be blank.
        if (isDelivery) ShipmentTrackingButton("PLATE_EXCHANGE", order.id.toString(), order.expressNo)
        // A blank creation time shows "-".
        ExchangeInfoLine("创建时间", order.createdAtText.ifBlank { "-" })
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(AppSpacing.small),
            verticalAlignment = Alignment.Top
        ) {
            Text(
                "提货方式",
                color = ExchangeSecondaryText,
                style = AppTypography.body,
                modifier = Modifier.weight(1f)
            )
            // With weights 1f and 2f the label takes a third of the row and this group two thirds.
            // Its items align to the end and wrap onto a new line when the method text and the
            // info label do not fit side by side.
            FlowRow(
                modifier = Modifier.weight(2f),
                horizontalArrangement = Arrangement.spacedBy(
                    AppSpacing.small,
                    Alignment.End
                )
            ) {
                Text(
                    if (isDelivery) "邮寄" else "自提",
                    color = ExchangePrimaryText,
                    style = AppTypography.body
                )
                // The info label appears only when pickupInformationLabel returns non-null. It
                // responds to taps only when canShowPickupInformation also allows it, and its test
                // tag includes the order id.
                pickupInformationLabel(order)?.let { label ->
                    Text(
                        label,
                        color = AppColors.textGold,
                        style = AppTypography.hint,
                        modifier = Modifier
                            .testTag("pickup_information_${order.id}")
                            .then(if (canShowPickupInformation(order)) {
                                Modifier.clickable { onOpenPickupInfo(order.id) }
                            } else Modifier)
                    )
                }
            }
        }
        if (allowCheckout) {
            Spacer(Modifier.height(AppSpacing.tiny))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                if (allowCheckout) {
                    // The button is disabled while a submission is running or when the order has
                    // no reservation id.
                    val canCheckout = order.reservationId != null && !submitting
                    ExchangeActionButton(
                        text = "前往提货",
                        enabled = canCheckout,
                        primary = true,
                        modifier = Modifier.weight(1f)
                    ) {
                        // The callback receives the reservation id, not the order id.
                        order.reservationId?.let(onCheckout)
                    }
                }
            }
        }
    }
}
