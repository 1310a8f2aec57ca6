/*
 * Drives a gold bar payment order screen in one of two modes: paying an existing order whose
 * number comes from the route, or an in-app checkout described by a selection parsed from the
 * route argument. Setup either clears loading or sends a Load event. In checkout mode, a loop
 * refreshes the quote every three seconds while the app is in the foreground and the screen is
 * idle. Points deduction is worked out by previewing the checkout request, and moving to the
 * background sends CancelTransition.
 */
package com.garderex.userapp.feature.goldbar

import androidx.lifecycle.viewModelScope
import com.garderex.userapp.core.mvi.MviViewModel
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.util.DefaultDispatcherProvider
import com.garderex.userapp.core.util.DispatcherProvider
import com.garderex.userapp.data.remote.dto.GoldBarCheckoutRequest
import com.garderex.userapp.data.remote.dto.MiniProgramConfigDto
import com.garderex.userapp.data.remote.dto.toDomain
import com.garderex.userapp.domain.model.GoldBarCheckoutSelection
import com.garderex.userapp.domain.repository.ESignRepository
import com.garderex.userapp.domain.repository.GoldBarOrderListRepository
import com.garderex.userapp.domain.repository.GoldBarTransferPayRepository
import com.garderex.userapp.domain.repository.IntegralDeductionRepository
import com.garderex.userapp.domain.repository.UserRepository
import com.garderex.userapp.feature.order.IntegralDeductionController
import kotlinx.coroutines.isActive

class GoldBarPayOrderViewModel(
    orderNo: String,
    private val repository: GoldBarOrderListRepository,
    private val transferPayRepository: GoldBarTransferPayRepository,
    private val userRepository: UserRepository,
    private val walletRepository: com.garderex.userapp.domain.repository.WalletRepository,
    private val configApi: com.garderex.userapp.data.remote.api.MiniProgramConfigApi,
    private val imagePicker: com.garderex.userapp.core.platform.ImagePicker,
    private val integralRepository: IntegralDeductionRepository,
    private val alipayPayment: com.garderex.userapp.core.platform.AlipayPayment,
    private val settingsRepository: com.garderex.userapp.domain.repository.SettingsRepository,
    private val withdrawRepository: com.garderex.userapp.domain.repository.WithdrawRepository,
    private val paymentSceneRepository: com.garderex.userapp.domain.repository.PaymentSceneRepository,
    private val yikePaymentRepository: com.garderex.userapp.domain.repository.YikePaymentRepository,
    private val eSignRepository: ESignRepository,
    private val lifecycleState: kotlinx.coroutines.flow.StateFlow<com.garderex.userapp.core.platform.AppLifecycleState> =
        com.garderex.userapp.core.platform.AppLifecycle.state,
    dispatchers: DispatcherProvider = DefaultDispatcherProvider(),
    private val depositOnly: Boolean = false,
) : MviViewModel<GoldBarPayOrderState, GoldBarPayOrderEvent, GoldBarPayOrderEffect>(
    initialState = GoldBarPayOrderState(depositOnly = depositOnly),
    dispatchers = dispatchers,
) {
    private var appConfig: MiniProgramConfigDto? = null
    private var countdownJob: kotlinx.coroutines.Job? = null
    private var pricePreviewGeneration = 0L
    private var signingRevision = 0L
    // While this is non-null the quote loop stops refreshing, so a submitted checkout keeps the
    // price it was sent with.
    private var submittedCheckout: GoldBarCheckoutRequest? = null

    // A non-null selection puts the model into checkout mode, which empties orderNo and starts the
    // quote refresh loop.
    private val selection = GoldBarCheckoutSelection.fromRouteArgument(orderNo)

    // App 采集下单（带 selection）时不沿用路由里的订单号
    var orderNo: String = if (selection == null) orderNo else ""
        // The refresh loop runs only while this stays blank, so setting an order number here also
        // stops quote refreshes.
        private set

    // effectiveAmount returns null when there is no selection. Otherwise it previews the current
    // checkout request with payMethod "yue" and the candidate amount. A successful preview that
    // has no integralPreview becomes Error(503), and other failures are passed through unchanged.
    private val integralController = IntegralDeductionController(
        repository = integralRepository,
        scope = viewModelScope,
        state = { currentState.integral },
        sourceProvider = ::integralSourceAmount,
        updateState = { integral -> updateState { copy(integral = integral) } },
        effectiveAmount = { amount ->
            selection?.let { appCheckoutRequest(currentState).copy(payMethod = "yue", integralAmount = amount) }
                ?.let { request ->
                    when (val preview = repository.previewSelection(request)) {
                        is ApiResult.Success -> preview.data.integralPreview?.let { ApiResult.Success(it.toDomain(amount)) }
                            ?: ApiResult.Error(503, "贝币抵扣试算暂不可用")
                        is ApiResult.Error -> preview
                        is ApiResult.NetworkError -> preview
                        is ApiResult.Exception -> preview
                    }
                }
        },
    )

    init {
        // With no selection and a blank order number there is nothing to load, so only the loading
        // flag is cleared.
        if (selection == null && orderNo.isBlank()) updateState { copy(loading = false) }
        else sendEvent(GoldBarPayOrderEvent.Load)
        // App 实时报价刷新：每 3 秒刷新一次
        if (selection != null) launch {
            // The loop ends only when its coroutine is cancelled.
            while (isActive) {
                kotlinx.coroutines.delay(3_000)
                // Background ticks are skipped rather than paused, so the next refresh comes on
                // the first three-second tick after the app returns to the foreground.
                if (lifecycleState.value != com.garderex.userapp.core.platform.AppLifecycleState.FOREGROUND) continue
                val s = currentState
                // 加载中、试算中或已提交订单时不刷新报价
                if (!s.loading && !s.pricePreviewLoading && submittedCheckout == null && this@GoldBarPayOrderViewModel.orderNo.isBlank()) refreshAppQuote()
            }
        }
        // Every BACKGROUND value emitted sends CancelTransition, including repeated ones.
        launch { lifecycleState.collect { if (it == com.garderex.userapp.core.platform.AppLifecycleState.BACKGROUND) sendEvent(GoldBarPayOrderEvent.CancelTransition) } }
    }

}
