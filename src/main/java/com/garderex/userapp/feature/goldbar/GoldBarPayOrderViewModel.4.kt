/*
 * Drives the gold bar payment page by loading either an existing order's details or a live quote
 * for a new checkout selection, then filling the page state from the result. load() runs in one
 * coroutine in a fixed order: the config must load first, then user context, then the order or
 * quote. After that the state is updated, and the price preview, countdown, transfer info, metal
 * balance, policies, audit tips and integral deduction follow. A paid order ends with a
 * SubmitSuccess effect.
 */
package com.garderex.userapp.feature.goldbar

import com.garderex.userapp.core.mvi.MviViewModel
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.util.currentTimeMillis
import com.garderex.userapp.data.remote.dto.MiniProgramConfigDto
import com.garderex.userapp.data.remote.dto.toDomain
import com.garderex.userapp.data.remote.dto.toIntegralDeductionConfig
import com.garderex.userapp.domain.model.GoldBarCheckoutSelection
import com.garderex.userapp.domain.model.IntegralDeductionConfig
import com.garderex.userapp.domain.model.IntegralDeductionScene
import com.garderex.userapp.domain.repository.GoldBarOrderListRepository
import com.garderex.userapp.feature.order.IntegralDeductionController

/**
 * State, events and effects go through MviViewModel; load() writes state only through updateState
 * and emits through sendEffect.
 */
class GoldBarPayOrderViewModel : MviViewModel<GoldBarPayOrderState, GoldBarPayOrderEvent, GoldBarPayOrderEffect>() {

    /** 结算选择：为 null 时按已有订单拉取详情；非空且订单号为空时走实时报价。 */
    private val selection: GoldBarCheckoutSelection?

    private var orderNo: String?

    private val repository: GoldBarOrderListRepository

    private var appConfig: MiniProgramConfigDto? = null

    private val depositOnly: Boolean

    /**
     * Gets its deduction config only after an order or quote has loaded.
     */
    private val integralController: IntegralDeductionController

    // 加载配置、用户信息与订单（或实时报价），刷新页面状态后依次拉取后续数据
    private fun load() {
        // Clears any earlier loadError so a retry starts from a clean loading state.
        updateState { it.copy(isLoading = true, loadError = null) }
        launch {
            // If the config step reports failure, the rest of this load is skipped.
            if (!loadConfig()) return@launch
            loadUserContext()
            // With no selection, or with an order number already present, the existing order is
            // fetched; only a selection without an order number asks for a quote.
            val result = if (selection == null || getOrderNo().isNotBlank()) {
                // 已有订单模式：直接拉取订单详情
                repository.getDetail(getOrderNo())
            } else {
                // 实时创建模式：先调报价，再把报价转成订单详情
                val quoteResult = repository.previewSelection(appCheckoutRequest(currentState))
                // Non-success results pass through unchanged, so the one when below handles both
                // modes.
                when (quoteResult) {
                    is ApiResult.Success -> {
                        val quote = quoteResult.data.quote
                        if (quote != null) {
                            ApiResult.Success(quote.toDomain())
                        } else {
                            // A success with no quote becomes an error, and its message is shown
                            // as loadError.
                            ApiResult.Error(503, "贵金属报价暂不可用")
                        }
                    }
                    is ApiResult.Error -> quoteResult
                    is ApiResult.NetworkError -> quoteResult
                    is ApiResult.Exception -> quoteResult
                }
            }
            when (result) {
                is ApiResult.Success -> {
                    val data = result.data
                    // Any selection marks this as a realtime draft, even when the detail was
                    // fetched by order number. For example, a selection with order number "A1"
                    // gives realtimeDraft true and hasOrderNo true, so the order's deliveryType is
                    // used and checkoutMode is 2.
                    val realtimeDraft = selection != null || data.checkoutMode == "APP_REALTIME"
                    val hasOrderNo = realtimeDraft && getOrderNo().isNotBlank()
                    // A baseFee that can't be parsed becomes 0.0, while a shippingFee that can't
                    // be parsed stays null.
                    val apiCourierOptions = data.shippingOptions?.map {
                        CourierOption(
                            key = it.expressType,
                            name = it.name,
                            hint = it.cod,
                            expressType = it.expressType,
                            baseFee = it.baseFee.toDoubleOrNull() ?: 0.0,
                            shippingFee = it.shippingFee.toDoubleOrNull()
                        )
                    }
                    // Template options are built only when the server sends no shippingOptions; in
                    // that case DEFAULT_COURIER_INDEX is selected instead of 0.
                    val courierOptions = apiCourierOptions
                        ?: buildCourierListByTemplate(data.landFreight, data.airFreight)
                    updateState {
                        it.copy(
                            isLoading = false,
                            order = data,
                            isRealtimeDraft = realtimeDraft,
                            hasOrderNoSnapshot = hasOrderNo,
                            realtimeDraftSnapshot = realtimeDraft,
                            grossAmount = data.actualPayAmount,
                            courierOptions = courierOptions,
                            selectedCourierIndex = if (data.shippingOptions == null) DEFAULT_COURIER_INDEX else 0,
                            pickupSelfName = data.receiverName,
                            pickupSelfPhone = data.receiverPhone,
                            pickupSelfDate = data.pickupReservationDate,
                            depositOnly = it.depositOnly || selection?.depositOnly == true,
                            deliveryType = if (hasOrderNo) data.deliveryType else 3,
                            checkoutMode = if (realtimeDraft) 2 else 1,
                            countdownText = formatCountdownText(data.expireMs, currentTimeMillis()),
                            isExpired = isGoldBarPaymentExpired(
                                orderExpired = data.expired,
                                expireMs = data.expireMs,
                                nowMillis = currentTimeMillis()
                            )
                        )
                    }
                    // Realtime drafts skip this refresh.
                    if (!realtimeDraft) {
                        refreshPricePreview()
                    }
                    // 已支付或已完成的实时订单不再倒计时
                    if (!realtimeDraft || hasOrderNo && data.payStatus != 1 && data.status != 10) {
                        startCountdown(data.expireMs, data.expired)
                    }
                    // These follow-up loads are keyed by the order's metalType.
                    loadTransferInfo(data.metalType)
                    loadMetalBalance(data.metalType)
                    loadPaymentPolicy()
                    // 已有订单：按订单的支付方式回显渠道
                    if (hasOrderNo && data.payType.isNotBlank()) {
                        // A YIKE_WECHAT payment maps to the "yike_wechat" channel; other payment
                        // methods leave transferIsBank unchanged.
                        updateState {
                            it.copy(
                                selectedChannel = if (data.paymentMethod == "YIKE_WECHAT") "yike_wechat" else data.payType,
                                transferIsBank = when (data.paymentMethod) {
                                    "BANK_TRANSFER" -> true
                                    "ALIPAY_TRANSFER" -> false
                                    else -> it.transferIsBank
                                },
                            )
                        }
                    }
                    loadAgreementPolicy(data.metalType)
                    loadAuditTips()
                    integralController.setConfigAndPreview(appConfig?.toIntegralDeductionConfig(IntegralDeductionScene.GOLD_BAR)
                            ?: IntegralDeductionConfig(false))
                    // 已支付订单：直接发出支付成功副作用
                    if (hasOrderNo && (data.payStatus == 1 || data.status == 10)) {
                        sendEffect(GoldBarPayOrderEffect.SubmitSuccess(buildGoldBarPaymentSuccess(
                            state = currentState,
                            orderNo = getOrderNo(),
                            payType = data.payType,
                        )))
                    }
                }
                is ApiResult.Error -> updateState { it.copy(isLoading = false, loadError = result.message) }
                is ApiResult.NetworkError -> updateState { it.copy(isLoading = false, loadError = "加载失败，请稍后重试") }
                else -> updateState { it.copy(isLoading = false) }
            }
        }
    }

}
