/*
 * Turns a FlashSaleConfirmState into the confirm screen's payment decisions: whether deduction
 * applies, whether payment is locked, the deduction context, the displayed amount, and the balance
 * check. Money values pass through flashSaleMoney, which truncates them to two decimals. The
 * displayed amount uses the confirmed preview only when flashSaleIntegralValidation returns an
 * empty string. The balance check compares against that same displayed amount.
 */
package com.garderex.userapp.feature.flashsale

import com.ionspin.kotlin.bignum.decimal.BigDecimal
import com.garderex.userapp.core.money.DecimalArithmetic
import com.garderex.userapp.core.money.DecimalOperation
import com.garderex.userapp.core.money.DecimalRounding
import com.garderex.userapp.domain.model.IntegralDeductionScene
import com.garderex.userapp.feature.order.IntegralDeductionContext

/**
 * Only mallType 0 with pay type "yue" or "alipay" qualifies, and missing preorder info means
 * false.
 */
fun flashSaleSupportsIntegralDeduction(state: FlashSaleConfirmState): Boolean {
    val order = state.preOrder?.orderInfoVo ?: return false
    return order.mallType == 0 && state.payType in setOf("yue", "alipay")
}

fun flashSalePaymentLocked(state: FlashSaleConfirmState): Boolean {
    return state.isPreparingPayment || state.isSubmitting || state.showPayPassword ||
        state.payPasswordVerifying || state.awaitingYikeCashierReturn
}

fun flashSaleIntegralContext(state: FlashSaleConfirmState): IntegralDeductionContext? {
    val preOrder = state.preOrder ?: return null
    val order = preOrder.orderInfoVo ?: return null
    val preOrderNo = preOrder.preOrderNo.ifBlank { state.orderNo }
    // payableBefore repeats payFee, and the context is disabled when deduction is unsupported,
    // the price is unconfirmed or being recomputed, or the order has expired.
    return IntegralDeductionContext(
        scene = IntegralDeductionScene.SECKILL,
        bizId = preOrderNo,
        couponId = state.couponId,
        addressId = state.addressId,
        baseAmount = order.payFee,
        payableBefore = order.payFee,
        couponAmount = order.couponFee,
        expressType = state.expressType,
        freightFee = order.freightFee,
        disabled = !flashSaleSupportsIntegralDeduction(state) || !state.isPriceConfirmed ||
            state.isComputingPrice || state.isExpired
    )
}

/**
 * 经十进制字符串转换后按两位小数截断，避免二进制浮点误差。
 */
fun flashSaleMoney(value: Double): String {
    // NaN, infinities and negatives are rejected; the Double's shortest string form, such as
    // 12.345, is parsed exactly and then truncated to 12.34.
    require(value.isFinite() && value >= 0) { "订单金额无效，请重新加载" }
    return flashSaleMoney(BigDecimal.parseString(value.toString()).toStringExpanded())
}

private fun flashSaleMoney(value: String): String =
    DecimalArithmetic.calculate(value, "0", DecimalOperation.ROUND, 2, DecimalRounding.TOWARDS_ZERO)

fun flashSaleDisplayPayAmount(state: FlashSaleConfirmState): String {
    val confirmedPreview = state.integral.confirmedPreview
    return if (
        flashSaleSupportsIntegralDeduction(state) && state.isPriceConfirmed &&
        state.integral.selectedCount > 0 && (confirmedPreview == null || confirmedPreview.enabled != false) &&
        confirmedPreview != null &&
        flashSaleIntegralValidation(state).isBlank()
    ) {
        flashSaleMoney(confirmedPreview.payableAfter)
    } else {
        // Falls back to the order's payFee: if flashSaleMoney throws on it, "--" is shown, and
        // "0.00" is shown when there is no preorder info.
        state.preOrder?.orderInfoVo?.let { runCatching { flashSaleMoney(it.payFee) }.getOrDefault("--") } ?: "0.00"
    }
}

fun flashSaleIntegralValidation(state: FlashSaleConfirmState): String {
    // Checks run in priority order and the first failure's message wins; an empty string means the
    // deduction is valid or nothing is selected.
    if (state.integral.selectedCount == 0) return ""
    if (!flashSaleSupportsIntegralDeduction(state)) return "当前支付方式不支持贝币抵扣"
    val integral = state.integral
    if (!integral.validationMessage.isNullOrBlank()) return integral.validationMessage
    if (integral.previewLoading) return "贝币抵扣金额计算中，请稍候"
    if (!integral.canUse) return integral.disabledReason.ifBlank { "当前不可使用贝币抵扣" }
    val preview = integral.confirmedPreview ?: return "贝币抵扣金额计算中，请稍候"
    return try {
        val payable = BigDecimal.parseString(preview.payableAfter)
        val deducted = BigDecimal.parseString(preview.deductionAmount)
        val original = BigDecimal.parseString(flashSaleMoney(state.preOrder?.orderInfoVo?.payFee ?: return "缺少订单金额"))
        // The preview is valid only if it is enabled, payable is at least 0.01, the deduction is
        // above zero, payable plus deduction equals the truncated payFee, and payable has at most
        // two decimals; for example, payFee 10.00 with deduction 1.50 needs payable 8.50.
        if (preview.enabled == false ||
            payable < BigDecimal.parseString("0.01") ||
            deducted <= BigDecimal.ZERO ||
            payable + deducted != original ||
            BigDecimal.parseString(flashSaleMoney(preview.payableAfter)) != payable
        ) {
            "贝币抵扣金额无效，请重新试算"
        } else {
            ""
        }
    } catch (e: IllegalArgumentException) {
        "贝币抵扣金额无效，请重新试算"
    } catch (e: ArithmeticException) {
        "贝币抵扣金额无效，请重新试算"
    }
}

fun flashSaleBalanceInsufficient(state: FlashSaleConfirmState): Boolean {
    // A missing preorder or balance throws, and the balance is truncated to two decimals before
    // the comparison.
    val balance = BigDecimal.parseString(flashSaleMoney(state.preOrder?.orderInfoVo?.userBalance ?: error("缺少账户余额")))
    val payAmount = BigDecimal.parseString(flashSaleDisplayPayAmount(state))
    return balance < payAmount
}
