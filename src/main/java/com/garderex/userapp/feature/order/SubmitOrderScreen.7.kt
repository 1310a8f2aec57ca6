/*
 * Builds the cost breakdown and payment-method parts of the order-submission screen in Jetpack
 * Compose. MoneyBreakdown reads amounts from the OrderConfirm quote, except the coupon fee and
 * payable total, which come from OrderConfirmState. Rows appear only when their amounts are
 * positive or weight-priced items exist. PaymentSection branches on mallType: for 0 it shows an
 * optional fixed metal card and a CheckoutPaymentSection with integral deduction, otherwise a
 * plain picker. Both composables hold no state; choices go out through callbacks, and the caller
 * passes back payType and the deduction state.
 */
package com.garderex.userapp.feature.order

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garderex.userapp.R
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.domain.model.OrderConfirm
import com.garderex.userapp.domain.model.PaymentMethodPolicy
import com.garderex.userapp.feature.payment.CheckoutPaymentSection
import com.garderex.userapp.feature.payment.CheckoutPaymentState
import com.garderex.userapp.feature.payment.toCheckoutPaymentMethod

/**
 * Theme colours are read once into file-level values so every row and card in this file shares the
 * same palette.
 */
private val CardBg = AppColors.surface
private val PriceRed = AppColors.price
private val TextDark = AppColors.textPrimary
private val FooterDivider = AppColors.divider

// --- 白色卡片基础容器 ---
@Composable
private fun WhiteCard(
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(AppSpacing.large),
    content: @Composable () -> Unit
) {
    // Modifier order matters: the caller's modifier comes first, then width, clip and background,
    // and padding last, so the padding sits inside the rounded coloured card. Moving padding
    // before background would leave an uncoloured margin.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(AppShapes.largeCard)
            .background(CardBg)
            .padding(contentPadding)
    ) {
        content()
    }
}

// =============================================
//  费用明细
// =============================================
@Composable
private fun MoneyBreakdown(confirm: OrderConfirm, state: OrderConfirmState) {
    // A non-null coupon fee in state overrides the quote's value; only a null falls back to
    // confirm.couponFee.
    val displayCouponFee = state.couponFee ?: confirm.couponFee
    MoneyRow("商品总价:", "¥ ${confirm.proTotalFee}", valueColor = PriceRed)
    // A string that does not parse counts as 0.0 and hides the row. For example, "5.00" parses to
    // 5.0 and shows "- ¥ 5.00", printed from the original string rather than the double.
    val couponAmount = displayCouponFee.toDoubleOrNull() ?: 0.0
    if (couponAmount > 0) {
        MoneyRow("优惠券抵扣:", "- ¥ $displayCouponFee", valueColor = PriceRed)
    }
    // 总克重 <= 0 时不显示
    val totalWeight = confirm.proTotalWeight.toDoubleOrNull() ?: 0.0
    if (totalWeight > 0) {
        MoneyRow("总克重:", "${confirm.proTotalWeight} g")
    }
    // 有克重商品时才显示工费和附加费
    if (confirm.hasWeightPricedItems) {
        MoneyRow("工费:", "¥ ${confirm.totalLaborCost}", valueColor = PriceRed)
        // A null or blank additional amount is shown as "0.00" so the row never prints an empty
        // price.
        val additionalFee = confirm.totalAdditionalAmount.takeIf { !it.isNullOrBlank() } ?: "0.00"
        MoneyRow("附加费:", "¥ $additionalFee", valueColor = PriceRed)
    }
    // 一口价商品价格
    val totalFixed = confirm.totalFixedPrice.toDoubleOrNull() ?: 0.0
    if (totalFixed > 0) {
        MoneyRow("一口价商品:", "¥ ${confirm.totalFixedPrice}", valueColor = PriceRed)
    }
    // Freight and member-discount rows are always shown, unlike the conditional rows above, and
    // default to "0.00" when null or blank.
    val freightFee = confirm.freightFee?.takeIf { it.isNotBlank() } ?: "0.00"
    MoneyRow("运费:", "¥ $freightFee", valueColor = PriceRed)
    val vipLevelDis = confirm.vipLevelDis?.takeIf { it.isNotBlank() } ?: "0.00"
    MoneyRow("会员折扣:", "- ¥ $vipLevelDis", valueColor = PriceRed)

    HorizontalDivider(
        modifier = Modifier.padding(vertical = AppSpacing.compact),
        thickness = AppBorders.divider,
        color = FooterDivider
    )
    // The payable total comes from displayPayFee(state), not from adding up the rows above, so the
    // rows and the total can come from different sources.
    MoneyRow(
        "应付合计:",
        "¥ ${displayPayFee(state)}",
        labelColor = TextDark,
        valueColor = PriceRed,
        annotated = true
    )
}

// =============================================
//  支付方式
// =============================================
@Composable
private fun PaymentSection(
    confirm: OrderConfirm,
    paymentPolicies: List<PaymentMethodPolicy>,
    payType: String,
    onSelectPayType: (String) -> Unit,
    integralDeductionState: IntegralDeductionState,
    onIntegralDeductionAction: (IntegralDeductionAction) -> Unit,
    selectionEnabled: Boolean,
    loading: Boolean,
    error: String?
) {
    // Only mallType 0 takes this branch; every other value, including unknown ones, gets the
    // picker below.
    val isJewelry = confirm.mallType == 0
    if (isJewelry) {
        val hasWeightItems = confirm.hasWeightPricedItems
        // 余料支付方式 & 费用支付方式
        if (hasWeightItems) {
            // 余料支付方式 (56dp 高卡片)
            PaymentSectionTitle("余料支付方式")
            Spacer(Modifier.height(AppSpacing.medium))
            // This card only displays the metal payment and has no click handler. Its
            // height(56.dp) works because WhiteCard applies the caller's modifier first, and the
            // default large padding still applies inside.
            WhiteCard(
                modifier = Modifier
                    .height(56.dp)
                    .testTag("submit_order_metal_payment_card")
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        painter = androidx.compose.ui.res.painterResource(id = R.drawable.ic_zx_goldvue),
                        contentDescription = "金融黄金",
                        modifier = Modifier.size(24.dp),
                        tint = androidx.compose.ui.graphics.Color.Unspecified
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(
                        "金融黄金",
                        color = TextDark,
                        fontSize = AppTypography.Body.fontSize,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }
            // After this spacer the jewelry branch always shows CheckoutPaymentSection, built from
            // the mapped policies and the balance as text. Its title is "支付方式" only when the order
            // is purely fixed-price.
            Spacer(Modifier.height(AppSpacing.medium))
        }

        // 费用支付方式卡片 (含积分抵扣)
        CheckoutPaymentSection(
            state = CheckoutPaymentState(
                methods = paymentPolicies.map { it.toCheckoutPaymentMethod() },
                selectedPaymentType = payType,
                userBalance = confirm.userBalance.toString(),
                loading = loading,
                error = error,
                selectionEnabled = selectionEnabled
            ),
            onSelectPayType = onSelectPayType,
            title = if (confirm.isPureFixedPrice) "支付方式" else "工费支付方式",
            testTag = "submit_order_fee_payment_card",
            integralDeduction = integralDeductionState,
            integralTestTag = "submit_order_integral_card",
            onIntegralDeductionAction = onIntegralDeductionAction
        )

    } else {
        // Coin支付方式
        PaymentSectionTitle("贝币支付方式", large = true)
        Spacer(Modifier.height(AppSpacing.medium))

        // This branch hands the raw policies straight to PaymentMethodPicker. It passes no
        // loading, error, selectionEnabled or integral-deduction state, so none of these show for
        // non-jewelry orders.
        WhiteCard(modifier = Modifier.testTag("submit_order_fee_payment_card")) {
            PaymentMethodPicker(
                methods = paymentPolicies,
                selected = payType,
                onSelect = onSelectPayType,
                testTag = "submit_order_fee_payment_method"
            )
        }
    }
}
