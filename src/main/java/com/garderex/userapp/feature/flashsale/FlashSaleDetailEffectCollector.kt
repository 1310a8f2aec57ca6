/*
 * Turns each one-shot effect from the flash-sale detail view model into a navigation callback or a
 * snackbar. The screen supplies the callbacks and collects the effect flow into this collector.
 * Effects are handled one at a time, in the order they are emitted.
 */
package com.garderex.userapp.feature.flashsale

import androidx.compose.material3.SnackbarHostState

import com.garderex.userapp.feature.materialtopup.MaterialTopUpCheckout

import kotlinx.coroutines.flow.FlowCollector

/**
 * 平台特惠详情页副作用收集器。
 */
internal class FlashSaleDetailEffectCollector(
    private val onNavigateToConfirm: (preOrderNo: String) -> Unit,
    private val snackbarHostState: SnackbarHostState,
    private val onBack: () -> Unit,
    private val onRequireLogin: () -> Unit,
    private val onRequireRealName: () -> Unit,
    private val onNavigateMaterialPayment: (checkout: MaterialTopUpCheckout, onBalanceRefreshed: ((Double) -> Unit)?) -> Unit,
    private val viewModel: FlashSaleDetailViewModel,
) : FlowCollector<FlashSaleDetailEffect> {
    override suspend fun emit(value: FlashSaleDetailEffect) {
        when (value) {
            // 预下单号 → 确认页
            is FlashSaleDetailEffect.NavigateToConfirm -> {
                onNavigateToConfirm(value.preOrderNo)
            }
            is FlashSaleDetailEffect.ShowError -> {
                // showSnackbar suspends until the snackbar is dismissed or times out, so later
                // effects wait behind it.
                snackbarHostState.showSnackbar(value.message)
            }
            // 未登录 → 跳转登录页
            FlashSaleDetailEffect.NavigateToLogin -> {
                onRequireLogin()
            }
            // 未实名 → 跳转实名页
            FlashSaleDetailEffect.NavigateToRealName -> {
                onRequireRealName()
            }
            FlashSaleDetailEffect.NavigateBack -> {
                onBack()
            }
            // 跳转材质支付页；回调 grams 时刷新材质余额
            is FlashSaleDetailEffect.NavigateToMaterialPayment -> {
                // The non-null callback routes the new balance from the payment flow back into the
                // same view model as a MaterialBalanceRefreshed event, so the balance updates
                // through the normal event path.
                onNavigateMaterialPayment(value.checkout) { grams ->
                    viewModel.sendEvent(FlashSaleDetailEvent.MaterialBalanceRefreshed(grams = grams))
                }
            }
        }
    }
}
