/*
 * Renders one pickup reservation as a card: metal and weight beside a status badge, date lines,
 * any blocked reason, then cancel and checkout buttons. The buttons pass only the reservation id
 * to the caller's callbacks, and both are disabled while submitting is true, so a pending request
 * cannot be repeated.
 */
package com.garderex.userapp.feature.wallet

import androidx.compose.foundation.Spacer
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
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
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.domain.model.MaterialReservation

@Composable
private fun ReservationOrderCard(
    reservation: MaterialReservation,
    submitting: Boolean,
    onCheckout: (Long) -> Unit,
    onCancel: (Long) -> Unit
) {
    // Checkout is enabled when reservationCanGoToWithdraw allows it or the server action is
    // VIEW_ORDER, so a VIEW_ORDER reservation stays clickable even if that helper returns false;
    // submitting overrides both.
    val canCheckout = (reservationCanGoToWithdraw(reservation) || reservation.pickupAction == "VIEW_ORDER") && !submitting
    // Cancel depends only on status equalling 1; every other status leaves it disabled.
    val canCancel = reservation.status == 1 && !submitting
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(ExchangeCardShape)
            .background(Color.White)
            .padding(AppSpacing.medium),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.small)
    ) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            // weight(1f) gives the metal text the leftover width, so the badge keeps its natural
            // size at the right edge.
            MetalAndWeight(reservation.metalType, reservation.reservedWeight, Modifier.weight(1f))
            ReservationStatusBadge(reservation.status)
        }
        // Blank date and timestamp strings render as a dash, so a row never shows an empty value.
        ExchangeInfoLine("预约日期", reservation.reservationDate.ifBlank { "-" })
        ExchangeInfoLine("创建时间", reservation.createdAt.ifBlank { "-" })
        // The blocked-reason line appears only when the server text is non-blank.
        if (reservation.pickupBlockedReason.isNotBlank()) {
            Text(reservation.pickupBlockedReason, color = AppColors.error, style = AppTypography.hint)
        }
        Spacer(modifier = Modifier.height(AppSpacing.tiny))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.fillMaxWidth()) {
            // The test tags include the reservation id, so each card's buttons stay distinct in a
            // list of several reservations.
            ExchangeActionButton(
                "取消预约",
                canCancel,
                false,
                Modifier.weight(1f).testTag("pickup_reservation_cancel_${reservation.id}"),
                { onCancel(reservation.id) }
            )
            // The label follows the pickup action the server reports for this reservation.
            val actionLabel = when (reservation.pickupAction) {
                "CONTINUE_PAYMENT" -> "继续支付"
                "VIEW_ORDER" -> "查看订单"
                else -> "前往提货"
            }
            ExchangeActionButton(
                actionLabel,
                canCheckout,
                true,
                Modifier.weight(1f).testTag("pickup_reservation_checkout_${reservation.id}"),
                { onCheckout(reservation.id) }
            )
        }
    }
}

/**
 * Used by clip, so the white background is drawn with rounded 10dp corners.
 */
private val ExchangeCardShape = RoundedCornerShape(10.dp)
