/*
 * Renders the order confirmation page from the view model's state and turns every user action into
 * an OrderConfirmEvent sent through sendEvent, so the screen never changes order data itself. Each
 * recomposition picks one of three bodies: a loading text, a failure status with retry, or the
 * scrollable order content with a footer pinned below it. Overlays (a toast, the bottom sheets and
 * the agreement sheet) are stacked above the body inside one Box. Data flows one way: the view
 * model emits state, the screen collects it, and callbacks send events back.
 */
package com.garderex.userapp.feature.order

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import com.garderex.userapp.core.ui.CommonStatusContent
import com.garderex.userapp.core.ui.inferCommonStatusType
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.domain.model.Coupon
import com.garderex.userapp.navigation.AppRoutes

private val PageBg = AppColors.background
private val TextWeak = AppColors.textHint

/**
 * Needs the view model to be built already; the first Load is not sent here, only on retry.
 */
@Composable
fun OrderConfirmScreen(
    onBack: () -> Unit,
    orderConfirmModel: OrderConfirmViewModel,
) {
    // Collects the state flow so every new emission recomposes the screen. The lambdas below read
    // uiState.value when they run, so they see the current state, not the state at composition
    // time.
    val uiState = orderConfirmModel.state.collectAsState()
    // Null until an order is loaded, and the body branch below hinges on it.
    val confirm = uiState.value.confirm
    // Local holder for the overlay text; while it is null nothing is drawn.
    val toastMessage = remember { mutableStateOf<String?>(null) }
    val onRetryLoad = { orderConfirmModel.sendEvent(OrderConfirmEvent.Load) }

    // Children of this Box are drawn in order, so the toast and sheets placed after the Column
    // appear above the page.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(PageBg),
    ) {
        // imePadding lifts the column, footer included, above the soft keyboard when a text field
        // has focus.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .imePadding(),
        ) {
            OrderConfirmTopBar(
                AppRoutes.submitOrder(uiState.value.preOrderNo),
                onBack,
            )
            // The spinner text shows only before the first load succeeds. A reload while an order
            // is already shown keeps the content visible instead of blanking it.
            if (confirm == null && uiState.value.loading) {
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    contentAlignment = Alignment.Center,
                ) {
                    Text("加载中...", color = TextWeak, style = AppTypography.body)
                }
            } else if (confirm == null) {
                // Reached when there is no order and loading has ended, so this is the failure
                // state. Its retry sends the same Load event as onRetryLoad.
                CommonStatusContent(
                    inferCommonStatusType("订单加载失败", uiState.value.error ?: ""),
                    { orderConfirmModel.sendEvent(OrderConfirmEvent.Load) },
                    Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    message = uiState.value.error,
                )
            } else {
                // weight(1f) gives this column only the height left after the top bar and footer.
                // Only the content scrolls, and the footer stays fixed at the bottom.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState()),
                ) {
                    // Each lambda maps one content callback to one event, forwarding the
                    // callback's argument as it.
                    OrderConfirmContent(
                        confirm,
                        uiState.value,
                        onRetryLoad,
                        { orderConfirmModel.sendEvent(OrderConfirmEvent.SelectCoupon) },
                        { orderConfirmModel.sendEvent(OrderConfirmEvent.MarkChanged(it)) },
                        { orderConfirmModel.sendEvent(OrderConfirmEvent.SelectPayType(it)) },
                        { orderConfirmModel.sendEvent(OrderConfirmEvent.Integral(it)) },
                        { orderConfirmModel.sendEvent(OrderConfirmEvent.SelectExpress(it)) },
                        { orderConfirmModel.sendEvent(OrderConfirmEvent.RetryShipping) },
                    )
                    // Regular mall orders (mallType 0) get extra bottom spacing before the footer;
                    // point mall orders do not.
                    if (confirm.mallType == 0) {
                        Spacer(Modifier.height(AppSpacing.medium))
                    }
                }
                // Regular mall orders show the payable fee, point mall orders the coin total.
                OrderConfirmFooter(
                    confirm.mallType,
                    if (confirm.mallType == 0) {
                        // Uses the whole state, not just the order, so the shown fee can reflect
                        // the chosen coupon, points or shipping held in it.
                        displayPayFee(uiState.value)
                    } else {
                        formatBeiCoinAmount(confirm.proTotalFee)
                    },
                    uiState.value.agreed,
                    uiState.value.submitting,
                    { orderConfirmModel.sendEvent(OrderConfirmEvent.AgreeChanged(!uiState.value.agreed)) },
                    { orderConfirmModel.sendEvent(OrderConfirmEvent.OpenAgreement) },
                    { orderConfirmModel.sendEvent(OrderConfirmEvent.Submit) },
                )
            }
        }

        // Centres a translucent black card (alpha 0xCC) over the whole screen for as long as a
        // message is set.
        toastMessage.value?.let { message ->
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                Box(
                    modifier = Modifier
                        .clip(AppShapes.card)
                        .background(Color(0xCC000000))
                        .padding(horizontal = AppSpacing.large, vertical = AppSpacing.medium),
                ) {
                    Text(message, color = Color.White, style = AppTypography.body)
                }
            }
        }

        // Always composed; activeSheet and the flags decide what is visible. confirm is read with
        // ?. here because this sits outside the non-null branch. Choosing no coupon sends a null
        // id with the label 请选择.
        OrderConfirmBottomSheets(
            uiState.value.activeSheet,
            uiState.value.couponOptions,
            uiState.value.couponLoading,
            uiState.value.couponLoadError,
            uiState.value.confirm?.couponId,
            uiState.value.payPasswordVerifying,
            uiState.value.showInsufficientBalance,
            { orderConfirmModel.sendEvent(OrderConfirmEvent.CloseSheet) },
            { coupon: Coupon? ->
                orderConfirmModel.sendEvent(
                    OrderConfirmEvent.CouponSelected(coupon?.id, coupon?.name ?: "请选择"),
                )
            },
            { orderConfirmModel.sendEvent(OrderConfirmEvent.RetryCouponLoad) },
            { password: String -> orderConfirmModel.sendEvent(OrderConfirmEvent.PayPasswordSubmitted(password)) },
            { orderConfirmModel.sendEvent(OrderConfirmEvent.DismissInsufficientBalance) },
            { orderConfirmModel.sendEvent(OrderConfirmEvent.GoRecharge) },
        )

        // Composed only while the flag is set, so closing it drops the sheet and its state from
        // composition.
        if (uiState.value.showAgreementSheet) {
            CloudProcAgreementSheet(
                uiState.value.agreementLoading,
                uiState.value.agreementHtml,
                { orderConfirmModel.sendEvent(OrderConfirmEvent.ConfirmAgreement) },
                { orderConfirmModel.sendEvent(OrderConfirmEvent.CloseAgreement) },
            )
        }
    }
}
