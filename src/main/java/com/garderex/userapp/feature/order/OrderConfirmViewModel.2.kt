/*
 * Pure helpers behind the mall order-confirm screen: they choose the starting and offered payment
 * methods from an OrderConfirm, build the MallOrderCreateRequest from confirm data plus screen
 * state, and turn payment launches and platform results into effects and messages. Extensions on a
 * nullable OrderExternalPaymentAttempt guard the external payment flow, so an attempt moves from
 * AWAITING_PLATFORM to CONFIRMING_BACKEND only for a matching order number and query channel. The
 * money helpers format the payable amount and prefer the confirmed integral preview when integral
 * is selected.
 */
package com.garderex.userapp.feature.order

import com.garderex.userapp.core.money.Money
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.platform.AlipayResult
import com.garderex.userapp.core.platform.WeChatPaymentResult
import com.garderex.userapp.data.remote.dto.MallOrderCreateRequest
import com.garderex.userapp.data.remote.dto.MallShippingOptionDto
import com.garderex.userapp.domain.model.MallPaymentLaunch
import com.garderex.userapp.domain.model.MallPaymentQueryChannel
import com.garderex.userapp.domain.model.OrderConfirm
import com.garderex.userapp.domain.model.PaymentMethodAvailability
import com.garderex.userapp.domain.model.PaymentMethodCode
import com.garderex.userapp.domain.model.PaymentMethodPolicy
import com.garderex.userapp.domain.model.toBackendPayType
import com.garderex.userapp.domain.model.toSelectionKey
import com.garderex.userapp.domain.model.toYikePaymentMethodOrNull

/**
 * The mallType value for BEI mall orders, which pay only by "yue" and always request integral use.
 */
private const val BEI_MALL_TYPE = 1

private const val BEI_MALL_PAY_TYPE = "yue"

/**
 * Success gives null, so null means no failure. A server Error passes its own message through,
 * while network and exception cases share one fixed retry prompt.
 */
internal fun ApiResult<*>.couponLoadFailure(): String? = when (this) {
    is ApiResult.Success -> null
    is ApiResult.Error -> message
    is ApiResult.NetworkError, is ApiResult.Exception -> "优惠券加载失败，请重试"
}

fun usesIntegralForMallType(mallType: Int): Boolean =
    mallType == BEI_MALL_TYPE

/**
 * The branch order matters: a BEI mall order gets "yue" even when alipay is open, and with neither
 * switch open the result still falls back to "alipay".
 */
fun initialMallPayType(confirm: OrderConfirm): String = when {
    confirm.mallType == BEI_MALL_TYPE -> BEI_MALL_PAY_TYPE
    confirm.aliPayOpen -> "alipay"
    confirm.yuePayOpen -> "yue"
    else -> "alipay"
}

fun beiMallPaymentMethods(confirm: OrderConfirm): List<PaymentMethodPolicy> =
    if (confirm.mallType == BEI_MALL_TYPE) {
        listOf(legacyMethod(PaymentMethodCode.BALANCE))
    } else {
        emptyList()
    }

/**
 * realName and phone are sent only for shippingType 2 and are blank otherwise. A non-positive
 * addressId becomes null and a missing couponId becomes 0. Live room and session ids are dropped
 * unless they are positive. Both express fields are set only for shippingType 1 once shipping
 * options have loaded.
 */
fun buildMallOrderCreateRequest(
    preOrderNo: String,
    confirm: OrderConfirm,
    state: OrderConfirmState,
    payChannel: String
): MallOrderCreateRequest = MallOrderCreateRequest(
    mallType = confirm.mallType,
    realName = if (state.shippingType == 2) confirm.realName else "",
    phone = if (state.shippingType == 2) confirm.phone else "",
    addressId = confirm.addressId.takeIf { it > 0 },
    couponId = confirm.couponId ?: 0L,
    payType = toBackendPayType(state.payType),
    useIntegral = usesIntegralForMallType(confirm.mallType),
    preOrderNo = preOrderNo,
    mark = state.mark,
    shippingType = state.shippingType,
    payChannel = payChannel,
    roomId = state.validatedLiveRoomId.takeIf { it > 0L },
    liveId = state.validatedLiveSessionId.takeIf { it > 0L },
    // Express orders with backend shipping options always send mode 2
    expressMode = 2.takeIf { state.shippingType == 1 && state.shippingOptions != null },
    selectedExpressType = state.selectedExpressType
        .takeIf { state.shippingType == 1 && state.shippingOptions != null }
)

/**
 * Keeps the previous express type while it is still offered and otherwise takes the first option.
 * For example, options [3, 5] with previous 7 give 3, and empty options give null.
 */
fun resolveMallExpressType(
    options: List<MallShippingOptionDto>,
    previous: Int?
): Int? = (previous?.let { prior ->
    options.firstOrNull { it.expressType == prior }
} ?: options.firstOrNull())?.expressType

fun OrderExternalPaymentAttempt?.isAwaitingPlatform(
    orderNo: String,
    queryChannel: MallPaymentQueryChannel
): Boolean =
    this != null &&
        this.orderNo == orderNo &&
        this.queryChannel == queryChannel &&
        phase == OrderExternalPaymentPhase.AWAITING_PLATFORM

fun OrderExternalPaymentAttempt?.isConfirmingBackend(
    orderNo: String,
    queryChannel: MallPaymentQueryChannel
): Boolean =
    this != null &&
        this.orderNo == orderNo &&
        this.queryChannel == queryChannel &&
        phase == OrderExternalPaymentPhase.CONFIRMING_BACKEND

/**
 * Gives null instead of the unchanged attempt when it is not awaiting the platform for this order
 * and channel. A stale or repeated platform result therefore cannot start a second backend
 * confirmation.
 */
fun OrderExternalPaymentAttempt?.beginBackendConfirmation(
    orderNo: String,
    queryChannel: MallPaymentQueryChannel
): OrderExternalPaymentAttempt? =
    takeIf { it.isAwaitingPlatform(orderNo, queryChannel) }
        ?.copy(phase = OrderExternalPaymentPhase.CONFIRMING_BACKEND)

fun AlipayResult.unconfirmedPaymentMessage(): String = when (this) {
    AlipayResult.Cancelled -> "已取消支付"
    is AlipayResult.Failure -> message.ifBlank { "支付失败" }
    // Success and Processing share the same "check the order center later" text, not a success
    // message.
    AlipayResult.Success,
    AlipayResult.Processing -> "支付未完成，请稍后到订单中心查看"
}

fun WeChatPaymentResult.unconfirmedPaymentMessage(): String = when (this) {
    WeChatPaymentResult.Cancelled -> "已取消支付"
    is WeChatPaymentResult.Failure -> message.ifBlank { "微信支付失败" }
    WeChatPaymentResult.Success,
    WeChatPaymentResult.ResultUnknown -> "支付未完成，请稍后到订单中心查看"
}

fun MallPaymentLaunch.toOrderConfirmEffect(orderNo: String): OrderConfirmEffect =
    when (this) {
        is MallPaymentLaunch.Alipay -> OrderConfirmEffect.LaunchAlipay(orderInfo, orderNo)
        is MallPaymentLaunch.WeChat -> OrderConfirmEffect.LaunchWeChatPay(request, orderNo)
        // Balance payment has no platform step, so the effect goes straight to OrderCreated.
        MallPaymentLaunch.Balance -> OrderConfirmEffect.OrderCreated(orderNo)
    }

/**
 * Method order is direct Alipay, then YIKE_ALIPAY, then balance. YIKE_ALIPAY is always offered;
 * the other two depend on the confirm switches.
 */
internal fun legacyMallMethods(confirm: OrderConfirm): List<PaymentMethodPolicy> = buildList {
    if (confirm.aliPayOpen) add(legacyMethod(PaymentMethodCode.ALIPAY_DIRECT))
    add(legacyMethod(PaymentMethodCode.YIKE_ALIPAY))
    if (confirm.yuePayOpen) add(legacyMethod(PaymentMethodCode.BALANCE))
}

/**
 * Every legacy method is AVAILABLE and usable. Codes without a label here show their enum name.
 */
private fun legacyMethod(code: PaymentMethodCode): PaymentMethodPolicy =
    PaymentMethodPolicy(
        code = code,
        display = when (code) {
            PaymentMethodCode.BALANCE -> "余额支付"
            PaymentMethodCode.ALIPAY_DIRECT -> "支付宝支付"
            PaymentMethodCode.YIKE_ALIPAY -> "在线支付"
            PaymentMethodCode.YIKE_WECHAT -> "微信支付"
            else -> code.name
        },
        availability = PaymentMethodAvailability.AVAILABLE,
        usable = true,
        false,
        null,
        null,
        null
    )

/**
 * Yike codes map through their Yike payment method to its selection key. A null receiver or any
 * other code gives null.
 */
internal fun PaymentMethodCode?.toMallPayType(): String? = when (this) {
    PaymentMethodCode.BALANCE -> "yue"
    PaymentMethodCode.ALIPAY_DIRECT -> "alipay"
    PaymentMethodCode.YIKE_ALIPAY,
    PaymentMethodCode.YIKE_WECHAT -> this?.toYikePaymentMethodOrNull()?.toSelectionKey()
    else -> null
}

fun displayPayFee(state: OrderConfirmState): String {
    // The preview is used only when at least one integral is selected. A blank payableAfter falls
    // back to state.payFee and then to confirm.payFee.
    val preview = state.integral.confirmedPreview?.takeIf { state.integral.selectedCount > 0 }
    return preview?.payableAfter?.takeIf { it.isNotBlank() }?.let { formatOrderMoney(it) }
        ?: formatOrderMoney(state.payFee ?: state.confirm?.payFee)
}

/**
 * A value that Money cannot parse is shown as it stands, and a null or blank value shows "0.00".
 */
fun formatOrderMoney(raw: String?): String = raw
    ?.takeIf { it.isNotBlank() }
    ?.let { value -> runCatching { Money.ofYuan(value).formatYuan() }.getOrDefault(value) }
    ?: "0.00"

fun payableBeforeIntegral(state: OrderConfirmState): Double =
    (state.payFee ?: state.confirm?.payFee).toString().toDoubleOrNull() ?: 0.0

fun integralValidationMessage(state: OrderConfirmState): String? = state.integral.validationMessage

fun canUseIntegralDeduction(state: OrderConfirmState): Boolean = state.integral.canUse

fun maxUsableIntegralForUi(state: OrderConfirmState): Int = state.integral.maxUsable
