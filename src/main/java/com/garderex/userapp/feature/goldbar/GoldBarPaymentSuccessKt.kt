/*
 * Builds the payment success record from the pay order state. Integral deduction applies only to
 * balance payment ("yue") with a selected count and a confirmed preview; otherwise before and
 * after amounts are equal and the deduction is zero.
 */
@file:JvmName("GoldBarPaymentSuccessKt")

package com.garderex.userapp.feature.goldbar

fun buildGoldBarPaymentSuccess(
    state: GoldBarPayOrderState,
    orderNo: String,
    payType: String,
    transferCode: String = "",
): GoldBarPaymentSuccess {
    val confirmedPreview = state.integral.confirmedPreview
    val hasIntegralDeduction = payType == "yue" &&
        state.integral.selectedCount > 0 &&
        confirmedPreview != null
    val payAmountBeforeDeduct = if (hasIntegralDeduction) {
        state.balancePayableBefore
    } else {
        // Footer text that does not parse as a number gives 0.0.
        state.footerTotalText.toDoubleOrNull() ?: 0.0
    }
    val actualPayAmount = if (hasIntegralDeduction) {
        state.balancePayableAfterAmount
    } else {
        payAmountBeforeDeduct
    }
    val deductionAmount = if (hasIntegralDeduction) {
        confirmedPreview
            ?.deductionAmount
            ?.toDoubleOrNull()
            ?: (payAmountBeforeDeduct - actualPayAmount).coerceAtLeast(0.0)
    } else {
        0.0
    }
    return GoldBarPaymentSuccess(
        orderNo = orderNo.ifBlank { state.detail?.orderNo.orEmpty() },
        payAmount = payAmountBeforeDeduct,
        orderTime = state.detail?.createTime
            ?.takeIf { it.isNotBlank() }
            ?: "-",
        payType = payType,
        deliveryType = state.deliveryType,
        transferCode = transferCode,
        integralDeductionCount = if (hasIntegralDeduction) state.integral.selectedCount else 0,
        integralDeductionAmount = deductionAmount,
        actualPayAmount = actualPayAmount,
    )
}
