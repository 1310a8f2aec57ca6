/*
 * Runs a material top-up payment as one screen. A return view model checks whether the top-up has
 * arrived, and its state picks one of three views: a success panel, a loading or retry panel, or
 * the embedded pay-order screen. Both view models live in a private ViewModelStore made per
 * checkout and cleared when this composable leaves composition, so they last exactly as long as
 * the flow. The pay screen reports transfers back as Submitted events. A ContinueOrder event then
 * leads to a ReturnToSource effect, which hands the balance in grams to onContinueOrder, while a
 * separate session watcher exits through onBack.
 */
package com.garderex.userapp.feature.materialtopup

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel

import com.garderex.userapp.core.di.LocalSharedModule
import com.garderex.userapp.core.platform.AlipayPayment
import com.garderex.userapp.core.platform.ImagePicker
import com.garderex.userapp.core.ui.AppTopBar
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSizes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.feature.goldbar.GoldBarPayOrderScreen
import com.garderex.userapp.feature.goldbar.GoldBarPayOrderViewModel
import com.garderex.userapp.feature.goldbar.GoldBarPaymentSuccessScreen
import com.garderex.userapp.navigation.AppRoutes

import kotlinx.coroutines.flow.first

@Composable
fun MaterialTopUpFlowScreen(
    checkout: MaterialTopUpCheckout,
    onBack: () -> Unit,
    onContinueOrder: (Double) -> Unit,
    onViewOrders: (Int?) -> Unit,
    onOpenRecharge: () -> Unit,
    onRequireRealName: () -> Unit,
) {
    val module = LocalSharedModule.current
    // Keyed on checkout, so a new checkout builds a fresh owner; the previous owner's
    // DisposableEffect then disposes and clears its store, dropping the old view models.
    val flowOwner = remember(checkout) {
        object : ViewModelStoreOwner {
            override val viewModelStore: ViewModelStore = ViewModelStore()
        }
    }
    // Clearing the store on dispose calls onCleared on every view model it holds, ending their
    // scopes when the flow leaves the screen.
    DisposableEffect(flowOwner) {
        onDispose { flowOwner.viewModelStore.clear() }
    }

    // The key keeps this model apart from the "top-up-pay" model in the same store, so both can
    // exist side by side.
    val returnModel = viewModel(
        viewModelStoreOwner = flowOwner,
        key = "top-up-return",
    ) {
        MaterialTopUpReturnViewModel(
            checkout = checkout,
            orderRepository = module.goldBarOrderListRepository(),
            walletRepository = module.walletRepository(),
            authRepository = module.authRepository(),
        )
    }

    val state by returnModel.uiState.collectAsState()

    // The arrival check is sent before collecting, so the first state load starts as soon as the
    // model exists. The collect never returns, and any effect other than ReturnToSource is ignored
    // here.
    LaunchedEffect(returnModel) {
        returnModel.sendEvent(MaterialTopUpReturnEvent.CheckArrival)
        returnModel.effect.collect { effect ->
            if (effect is MaterialTopUpReturnEffect.ReturnToSource) {
                onContinueOrder(effect.balanceGrams)
            }
        }
    }

    // Leave the flow as soon as the session is gone, belongs to another user
    // or carries a different token than the one seen when the flow started.
    LaunchedEffect(checkout) {
        // The first emitted session is the baseline token. If it is null, the later comparison
        // fails at once and the flow exits immediately.
        val current = module.authRepository().observeSession().first()
        // collect starts again from the current session, so its first value is compared with the
        // baseline. For example, user 7 with token A passes, but a new emission with token B for
        // the same user triggers onBack.
        module.authRepository().observeSession().collect { session ->
            val sameUserSameLogin = session != null &&
                session.userId == checkout.userId &&
                session.token == current?.token
            if (!sameUserSameLogin) onBack()
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(AppColors.background),
    ) {
        // Copied to a local val so the smart cast to non-null holds inside the lambdas below.
        val result = state.result
        when {
            // A result takes priority over validation, so a finished payment always shows the
            // success view even if validated is still false.
            result != null -> GoldBarPaymentSuccessScreen(
                result,
                onBack,
                onViewOrders,
                !state.arrived,
            ) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = AppSizes.buttonMinHeight)
                        .clip(AppShapes.pill)
                        .background(AppColors.actionGold)
                        .clickable(enabled = !state.checking) {
                            if (state.arrived) {
                                returnModel.sendEvent(MaterialTopUpReturnEvent.ContinueOrder)
                            } else {
                                // When the top-up has not arrived, the user goes to the order list
                                // filtered by the result's status instead of returning to the
                                // source page.
                                onViewOrders(result.orderListStatus)
                            }
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    // Label priority is checking, then arrived, then the fallback; a running check
                    // hides the other two.
                    Text(
                        text = if (state.checking) {
                            "确认到账中…"
                        } else if (state.arrived) {
                            "返回继续下单"
                        } else {
                            "查看订单"
                        },
                        color = AppColors.textPrimary,
                        style = AppTypography.button,
                        textAlign = TextAlign.Center,
                    )
                }
                Spacer(Modifier.height(AppSpacing.small))
                // Any error message replaces the arrival hint, whether or not the top-up has
                // arrived.
                Text(
                    text = state.error ?: if (state.arrived) {
                        "补料已到账，返回原页面继续下单"
                    } else {
                        "补料尚未确认到账，转账订单请等待审核"
                    },
                    modifier = Modifier.fillMaxWidth(),
                    color = AppColors.textSecondary,
                    style = AppTypography.hint,
                    textAlign = TextAlign.Center,
                )
                // The retry link shows whenever the top-up has not arrived or an error is set, so
                // an arrived-but-errored state can still be checked again.
                if (!state.arrived || state.error != null) {
                    Text(
                        text = "重新查询到账状态",
                        modifier = Modifier
                            .padding(AppSpacing.medium)
                            .clickable(enabled = !state.checking) {
                                returnModel.sendEvent(MaterialTopUpReturnEvent.CheckArrival)
                            },
                        color = AppColors.textPrimary,
                        style = AppTypography.body,
                    )
                }
            }
            // This branch shows only when there is no result and validation has not passed, which
            // covers both the first load and a failed load.
            !state.validated -> Column(
                modifier = Modifier.fillMaxSize(),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                AppTopBar(
                    title = "补料付款",
                    pagePath = AppRoutes.goldBarPayOrder(checkout.orderNo),
                    onBack = onBack,
                )
                Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                    if (state.checking) {
                        CircularProgressIndicator(color = AppColors.actionGold)
                    } else {
                        // The message doubles as a retry button; it is shown only when no check is
                        // running, so a retry cannot overlap one.
                        Text(
                            text = state.error ?: "加载订单",
                            modifier = Modifier.padding(AppSpacing.large).clickable { returnModel.sendEvent(MaterialTopUpReturnEvent.CheckArrival) },
                            style = AppTypography.body,
                            textAlign = TextAlign.Center,
                        )
                    }
                }
            }
            else -> {
                // Created lazily the first time validation passes; after that the store keeps it
                // across branch changes until the flow's store is cleared.
                val payModel = viewModel(
                    viewModelStoreOwner = flowOwner,
                    key = "top-up-pay",
                ) {
                    // Built with materialTopUpAllowed set to true, unlike an ordinary pay-order
                    // screen; it shares the same module repositories as the return model.
                    GoldBarPayOrderViewModel(
                        orderNo = checkout.orderNo,
                        repository = module.goldBarOrderListRepository(),
                        payRepository = module.goldBarTransferPayRepository(),
                        userRepository = module.userRepository(),
                        walletRepository = module.walletRepository(),
                        settingsApi = module.miniProgramConfigApi(),
                        imagePicker = ImagePicker(),
                        integralDeductionRepository = module.integralDeductionRepository(),
                        alipayPayment = AlipayPayment(),
                        settingsRepository = module.settingsRepository(),
                        withdrawRepository = module.withdrawRepository(),
                        paymentSceneRepository = module.paymentSceneRepository,
                        yikePaymentRepository = module.yikePaymentRepository,
                        eSignRepository = module.eSignRepository(),
                        materialTopUpAllowed = true,
                    )
                }
                GoldBarPayOrderScreen(
                    model = payModel,
                    onBack = onBack,
                    onPaid = { onViewOrders(null) },
                    onTransferConfirmed = { paid ->
                        returnModel.sendEvent(MaterialTopUpReturnEvent.Submitted(paid))
                    },
                    onOpenRecharge = onOpenRecharge,
                    onRequireRealName = onRequireRealName,
                )
            }
        }
    }
}
