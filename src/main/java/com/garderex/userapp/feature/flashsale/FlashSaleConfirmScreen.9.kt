/*
 * Two private composables draw the payment and fee parts of the flash-sale confirm screen from a
 * FlashSaleConfirmState and a FlashSaleOrderInfo. PaymentSection shows the leftover-material
 * balance and passes method choice and integral deduction on to CheckoutPaymentSection. It sends
 * the user's choices back through the onPayType and onIntegralAction callbacks. FeeSection lists
 * the fee breakdown rows, then the payable total and the account balance. Neither function changes
 * state itself.
 */
package com.garderex.userapp.feature.flashsale

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.domain.model.FlashSaleOrderInfo
import com.garderex.userapp.feature.order.IntegralDeductionAction
import com.garderex.userapp.feature.payment.CheckoutPaymentSection
import com.garderex.userapp.feature.payment.CheckoutPaymentState
import com.garderex.userapp.feature.payment.toCheckoutPaymentMethod

private val TextDark = Color(0xFF282828)

@Composable
private fun PaymentSection(
    state: FlashSaleConfirmState,
    info: FlashSaleOrderInfo,
    onPayType: (String) -> Unit,
    onIntegralAction: (IntegralDeductionAction) -> Unit,
) {
    // Payment choices stay editable only while the price is confirmed, not recomputing and the order not expired.
    val canOperate = !flashSalePaymentLocked(state) && state.isPriceConfirmed && !state.isComputingPrice && !state.isExpired
    Column(verticalArrangement = Arrangement.spacedBy(AppSpacing.medium)) {
        Section {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("余料抵扣", Modifier.weight(1f), color = TextDark, style = AppTypography.body)
                // A null preOrder shows the available balance as a formatted 0.0 rather than
                // leaving the row empty.
                Text("可用 ${formatWeight(state.preOrder?.auBalance ?: 0.0)}", color = AppColors.textGold, style = AppTypography.hint)
            }
        }
        // CheckoutPaymentSection gets enabled = canOperate, so a locked payment, a pending price,
        // a recomputation or an expired order disables method selection. It gets integral as null
        // whenever flashSaleSupportsIntegralDeduction is false.
        CheckoutPaymentSection(
            state = CheckoutPaymentState(
                methods = state.paymentMethods.map { it.toCheckoutPaymentMethod() },
                selectedPayType = state.payType,
                balanceText = formatMoney(info.userBalance),
                paymentPolicyLoading = state.paymentPolicyLoading,
                paymentPolicyError = state.paymentPolicyError,
                enabled = canOperate,
            ),
            onSelect = onPayType,
            testTag = "flash_sale_payment_card",
            integral = state.integral.takeIf { flashSaleSupportsIntegralDeduction(state) },
            integralTestTag = "flash_sale_integral_card",
            onIntegralAction = onIntegralAction,
        )
    }
}

@Composable
private fun FeeSection(
    state: FlashSaleConfirmState,
    info: FlashSaleOrderInfo,
) {
    Section {
        // Breakdown rows are drawn in the order orderFeeBreakdownRows returns them, and the
        // payable total is always added after them.
        orderFeeBreakdownRows(state.fee).forEach { row ->
            detailTotalRow(row)
        }
        // The total shows state.payableAmount directly; it is not summed from the breakdown rows
        // above.
        detailTotalRow(
            OrderRowUi(
                id = "flash_sale_fee_orderAmount",
                label = "支付总金额",
                value = formatMoney(state.payableAmount),
                amount = true,
            ),
        )
        // The balance is read from info.userBalance, the same value the payment card's balanceText
        // shows.
        detailRow("账户余额", formatMoney(info.userBalance), amount = true)
    }
}
