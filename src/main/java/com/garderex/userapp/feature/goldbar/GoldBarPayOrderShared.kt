/*
 * Shared helpers for the gold bar pay-order flow: delivery and courier option tables, freight and
 * total calculation, pay channel and step-progress lists, step validation, and display formatting
 * for money, weight, balances, dates and countdowns. Courier entries start from
 * DEFAULT_COURIER_LIST, get freight from buildCourierListByTemplate, and then go through
 * courierPayAmount to get the charged amount. Money is handled as Double and shown through
 * formatGoldBarMoney, which rounds to whole cents. Weights are summed as BigDecimal. Every
 * function is pure, so callers can recompute results from the current state at any time.
 */
package com.garderex.userapp.feature.goldbar

import com.ionspin.kotlin.bignum.decimal.BigDecimal
import com.garderex.userapp.core.money.DecimalArithmetic
import com.garderex.userapp.core.money.DecimalOperation
import com.garderex.userapp.core.money.DecimalRounding
import com.garderex.userapp.domain.model.GoldBarOrderLine
import kotlin.math.floor
import kotlin.math.roundToLong

internal val GOLD_BAR_DELIVERY_OPTIONS = listOf(
    GoldBarDeliveryOption(3, "存料加工"),
    GoldBarDeliveryOption(1, "快递配送"),
    GoldBarDeliveryOption(2, "门店自提"),
)

internal val DEFAULT_COURIER_LIST = listOf(
    CourierOption(1, "顺丰空运", false, 3),
    CourierOption(2, "顺丰陆运", false, 2),
    CourierOption(3, "顺丰到付", true, 4),
)

/**
 * Position of the cash-on-delivery entry (expressType 4); this is -1 if the list ever lacks that
 * entry.
 */
internal val DEFAULT_COURIER_INDEX = DEFAULT_COURIER_LIST.indexOfFirst { it.expressType == 4 }

private val DELIVERY_SERVICE_DESC = mapOf(
    3 to ("存料加工" to listOf(
        "购买金条直接存入账户余料，安全可靠",
        "存入后可在商城使用余料换购商品",
        "无需物流，省去邮寄等待时间",
    )),
    1 to ("快递配送" to listOf(
        "顺丰快递配送至您的收货地址",
        "预计1-7个工作日内发货",
        "SVIP用户享受运费5折优惠",
    )),
    2 to ("门店自提" to listOf(
        "下单后预约时间，到指定门店提货",
        "请携带本人身份证原件办理提货",
        "请在门店营业时间内前往自提",
    )),
)

/**
 * A quoted price wins, then cash on delivery costs nothing, then SVIP halves a positive price; for
 * example, price 23.0 with svipHalf gives 11.5.
 */
internal fun courierPayAmount(courier: CourierOption, svipHalf: Boolean): Double {
    if (courier.quotedPrice != null) return courier.quotedPrice
    if (courier.cod) return 0.0
    return if (svipHalf && courier.price > 0) courier.price / 2.0 else courier.price
}

internal fun deliveryServiceTitle(deliveryType: Int): String =
    DELIVERY_SERVICE_DESC[deliveryType]?.first ?: ""

internal fun deliveryServiceLines(deliveryType: Int): List<String> =
    DELIVERY_SERVICE_DESC[deliveryType]?.second ?: emptyList()

internal fun resolveProgressSteps(
    deliveryType: Int,
    currentStep: Int,
    includeFulfillmentStep: Boolean = true,
): List<GoldBarProgressStep> {
    val thirdTitle = when (deliveryType) {
        1 -> "邮寄送达"
        2 -> "预约自提"
        3 -> "寄存加工"
        else -> "履约信息"
    }
    // Each step is compared with currentStep; with currentStep 2 the three steps come out as done,
    // active, pending.
    fun status(step: Int) = when {
        currentStep == step -> "active"
        currentStep > step -> "done"
        else -> "pending"
    }
    // Without the fulfillment step the flow is just order -> pay
    if (!includeFulfillmentStep) {
        return listOf(
            GoldBarProgressStep(1, "下单", status(1)),
            GoldBarProgressStep(2, "支付", status(2)),
        )
    }
    // The middle step's title depends on the delivery type, so payment is step 3 here but step 2
    // in the short flow.
    return listOf(
        GoldBarProgressStep(1, "下单", status(1)),
        GoldBarProgressStep(2, thirdTitle, status(2)),
        GoldBarProgressStep(3, "支付", status(3)),
    )
}

internal fun formatGoldBarMoney(value: Double): String {
    // Rounds to whole cents before splitting into yuan and fen; for example, 12.5 gives 1250 cents
    // and "12.50".
    val cents = (value * 100).roundToLong()
    val yuan = cents / 100
    val fen = cents % 100
    return "$yuan.${fen.toString().padStart(2, '0')}"
}

internal fun courierPriceDisplayText(courier: CourierOption, svipHalf: Boolean): String =
    "¥${formatGoldBarMoney(courierPayAmount(courier, svipHalf))}"

internal fun formatGoldBarWeight(weight: BigDecimal): String {
    val plain = weight.toStringExpanded()
    // Trailing zeros are stripped only after a decimal point, so "10" stays intact; "10.500"
    // becomes "10.5g" and "10.000" becomes "10g".
    val trimmed = if (plain.contains('.')) plain.trimEnd('0').trimEnd('.') else plain
    return "${trimmed}g"
}

internal fun lineLaborPerGText(quantity: Int, laborFee: Double): String {
    // A non-positive quantity or fee yields a dash, which also keeps the division below off zero.
    if (quantity <= 0 || laborFee <= 0) return "—"
    return "${formatGoldBarMoney(laborFee / quantity)}元/g"
}

internal fun orderItemsFeeTotals(
    items: List<GoldBarOrderLine>,
    fallbackWeight: Double,
    fallbackLabor: Double,
    fallbackExtra: Double,
): GoldBarFeeTotals =
    if (items.isNotEmpty()) {
        // Line items take precedence; the fallback totals are used only when the list is empty.
        var totalWeight = BigDecimal.ZERO
        var totalLabor = 0.0
        var totalExtra = 0.0
        for (item in items) {
            totalWeight += item.totalWeightDecimal
            totalLabor += item.laborFee
            totalExtra += item.extraFee
        }
        GoldBarFeeTotals(totalWeight, totalLabor, totalExtra)
    } else {
        GoldBarFeeTotals(
            BigDecimal.parseString(fallbackWeight.toString()),
            fallbackLabor,
            fallbackExtra,
        )
    }

internal fun computeFooterTotal(payAmount: Double, payHandlingFee: Double, selectedPayType: String): String {
    // The handling fee is added only for the alipay channel; for example, 100.0 plus 0.6 shows as
    // "100.60".
    val finalAmount = if (selectedPayType == "alipay") payAmount + payHandlingFee else payAmount
    return formatGoldBarMoney(finalAmount)
}

internal fun resolveGoldBarPayChannels(
    transferEnabled: Boolean = true,
    onlinePaymentIsOpen: Boolean = false,
    directPayCode: String = "",
    balancePayEnabled: Boolean = false,
): List<GoldBarPayChannel> = buildList {
    if (transferEnabled) add(GoldBarPayChannel("transfer", "转账支付"))
    // Online payment needs both the open flag and a non-blank code; the order of the adds fixes
    // the display order.
    if (onlinePaymentIsOpen && directPayCode.isNotBlank()) add(GoldBarPayChannel("alipay", "在线支付"))
    if (balancePayEnabled) add(GoldBarPayChannel("yue", "余额支付"))
}

internal fun validateGoldBarStep2(
    deliveryType: Int,
    hasAddress: Boolean,
    receiverName: String,
    receiverPhone: String,
    pickupReservationDate: String,
): Pair<Boolean, String> = when (deliveryType) {
    // Express delivery needs only an address; pickup checks the person's details before the date,
    // and every other type passes.
    1 -> if (!hasAddress) false to "请选择收货地址" else true to ""
    2 -> when {
        receiverName.isBlank() || receiverPhone.isBlank() -> false to "请填写提货人信息"
        pickupReservationDate.isBlank() -> false to "请选择提货日期"
        else -> true to ""
    }
    else -> true to ""
}

private fun truncate3(value: Double): String {
    // Floors to three decimals, so 1.23456 shows as "1.234"; the remainder is clamped to 0..999
    // because rounding the floating fraction could reach 1000.
    val truncated = floor(value * 1000) / 1000
    val intPart = truncated.toLong()
    val decPart = ((truncated - intPart) * 1000).roundToLong().coerceIn(0L, 999L)
    return "$intPart.${decPart.toString().padStart(3, '0')}"
}

internal fun calcDepositBalanceSummary(currentBalance: Double, depositWeightG: Double): DepositBalanceSummary =
    DepositBalanceSummary(
        truncate3(currentBalance),
        truncate3(depositWeightG),
        truncate3(depositWeightG + currentBalance),
    )

/**
 * Here the balance is turned into a BigDecimal through its string, the sum is done in BigDecimal,
 * and every value is floored to three decimals by displayDecimal.
 */
internal fun calcDepositBalanceSummary(currentBalance: Double, depositWeightG: BigDecimal): DepositBalanceSummary =
    DepositBalanceSummary(
        displayDecimal(BigDecimal.parseString(currentBalance.toString())),
        displayDecimal(depositWeightG),
        displayDecimal(BigDecimal.parseString(currentBalance.toString()) + depositWeightG),
    )

private fun displayDecimal(decimal: BigDecimal): String =
    DecimalArithmetic.calculate(decimal.toStringExpanded(), "", DecimalOperation.ROUND, 3, DecimalRounding.FLOOR)

internal fun computeBalancePayableBefore(payAmount: Double): Double = computeTransferPayAmount(payAmount)

internal fun computeTransferPayAmount(payAmount: Double): Double = payAmount

internal fun computeBalancePayableAfter(
    payableBefore: Double,
    integralDeductionCount: Int,
    previewPayableAfter: String?,
): Double {
    // Without points deduction the pre-deduction amount stands; the preview is used only if it
    // parses to a positive number.
    if (integralDeductionCount <= 0) return payableBefore
    val after = previewPayableAfter?.toDoubleOrNull()
    return if (after != null && after > 0) after else payableBefore
}

internal fun formatCountdownText(expireMs: Long, nowMs: Long): String {
    if (expireMs <= 0L) return "00:00:00"
    // Remaining seconds never go below zero; for example, 3,725,000 ms left gives 3725 s and
    // "01:02:05".
    val remain = ((expireMs - nowMs) / 1000L).coerceAtLeast(0L)
    val hours = (remain / 3600).toString().padStart(2, '0')
    val minutes = ((remain % 3600) / 60).toString().padStart(2, '0')
    val seconds = (remain % 60).toString().padStart(2, '0')
    return "$hours:$minutes:$seconds"
}

internal fun formatDateOnly(raw: String): String {
    if (raw.isBlank()) return "—"
    val dateOnly = raw.take(10)
    // The first ten characters are kept only when they have the dash layout of yyyy-MM-dd;
    // otherwise the raw text is returned unchanged.
    return if (dateOnly.length == 10 && dateOnly[4] == '-' && dateOnly[7] == '-') dateOnly else raw
}

internal fun buildCourierListByTemplate(landFreight: Double?, airFreight: Double?): List<CourierOption> =
    DEFAULT_COURIER_LIST.map { item ->
        val template = when (item.expressType) {
            // Land freight prices expressType 2 and air freight prices expressType 3; a missing,
            // non-finite or non-positive template gives 0, and cash on delivery always gets 0.
            2 -> landFreight.takeIf { it != null && it.isFinite() && it > 0 }
            3 -> airFreight.takeIf { it != null && it.isFinite() && it > 0 }
            else -> 0.0
        }
        item.copy(price = template ?: 0.0)
    }
