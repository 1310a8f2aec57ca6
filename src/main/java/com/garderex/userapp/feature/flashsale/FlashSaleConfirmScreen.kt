/*
 * Renders the flash-sale order confirmation page and turns every user action into a
 * FlashSaleConfirmEvent sent to the view model. Data flows one way: the view model's uiState is
 * collected as Compose state and decides which parts appear, such as the loading spinner, the load
 * error, the order content and footer, the sheets, the alerts and the top-up dialog. One-off
 * effects are collected separately by FlashSaleConfirmEffectCollector, which drives payment
 * launchers, navigation callbacks and the shared snackbar host. Every sheet and dialog is shown
 * only while its state flag is set, or for the top-up dialog while topUpConfirmation is non-null,
 * and is closed by sending the matching hide or dismiss event.
 */
package com.garderex.userapp.feature.flashsale

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garderex.userapp.core.platform.AlipayPayment
import com.garderex.userapp.core.platform.YikeCashierLauncher
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.feature.materialtopup.MaterialTopUpCheckout
import com.garderex.userapp.feature.materialtopup.MaterialTopUpConfirmDialog
import com.garderex.userapp.feature.order.CloudProcAgreementSheet
import com.garderex.userapp.feature.order.OrderCouponPickerSheet
import com.garderex.userapp.feature.order.OrderPayPasswordSheet
import com.garderex.userapp.navigation.AppRoutes

/**
 * Keeps no order data of its own. The screen state lives in viewModel, and the navigation lambdas
 * are only handed on to the effect collector or bound to the header, so a caller that omits them
 * gets no-op defaults.
 */
@Composable
fun FlashSaleConfirmScreen(
    preOrderNo: String,
    msOrderId: String?,
    viewModel: FlashSaleConfirmViewModel,
    alipayPayment: AlipayPayment,
    yikeCashierLauncher: YikeCashierLauncher = YikeCashierLauncher(),
    onBack: () -> Unit = {},
    onNavigateToOrders: () -> Unit = {},
    onSelectAddress: () -> Unit = {},
    onNavigateRecharge: () -> Unit = {},
    onNavigateMaterialPayment: (MaterialTopUpCheckout, (Double) -> Unit) -> Unit = { _, _ -> },
    onRequireRealName: () -> Unit = {}
) {
    // Collection pauses when the lifecycle falls below STARTED, so while the screen is in the
    // background, emitted states are not observed.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    // Remembered so the same host survives recomposition; the effect collector posts messages into
    // it and the popup at the end displays them, so both must share this instance.
    val snackbarHostState = remember { SnackbarHostState() }

    // Load the pre-order
    LaunchedEffect(preOrderNo) {
        // Keyed on preOrderNo only: a new preOrderNo reloads the order, but a change of msOrderId
        // alone does not relaunch this effect.
        viewModel.sendEvent(FlashSaleConfirmEvent.Load(preOrderNo, msOrderId))
    }

    // Collect effects
    LaunchedEffect(Unit) {
        // Keyed on Unit, so collection starts once and lasts as long as the screen is in
        // composition; the collector keeps the callbacks captured at that first composition, and
        // later recompositions with new lambdas do not replace them.
        viewModel.effect.collect(
            FlashSaleConfirmEffectCollector(
                snackbarHostState = snackbarHostState,
                alipayPayment = alipayPayment,
                viewModel = viewModel,
                yikeCashierLauncher = yikeCashierLauncher,
                onNavigateToOrders = onNavigateToOrders,
                onSelectAddress = onSelectAddress,
                onNavigateRecharge = onNavigateRecharge,
                onRequireRealName = onRequireRealName,
                onNavigateMaterialPayment = onNavigateMaterialPayment,
                onBack = onBack
            )
        )
    }

    // UI
    Box(modifier = Modifier.fillMaxSize().background(PageBg)) {
        Column(modifier = Modifier.fillMaxSize().imePadding()) {
            // A null msOrderId is passed to the route builder as an empty string, because the
            // header's route argument takes a non-null value.
            ConfirmHeader(
                AppRoutes.flashSaleConfirm(preOrderNo, msOrderId ?: ""),
                onBack
            )

            // Branch order matters: loading wins over everything, and the full-page error shows
            // only while no preOrder exists, so an error that arrives after the order has loaded
            // leaves the content visible.
            if (state.isLoading) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = GoldPrimary)
                }
            } else if (state.error != null && state.preOrder == null) {
                // The retry button sends the same Load event as the initial effect, with the same
                // preOrderNo and msOrderId.
                ConfirmLoadError(state.error ?: "", onRetry = {
                    viewModel.sendEvent(FlashSaleConfirmEvent.Load(preOrderNo, msOrderId))
                })
            } else {
                // Shipping cost text prefers the quote's shippingFee when present; otherwise a
                // zero fee gives a fixed label and any other fee is shown with a currency prefix.
                // For example, a fee of 15 with no quote produces the option's label, a space,
                // then the prefix and 15.
                ConfirmOrderContent(
                    state = state,
                    onOpenAddress = {
                        viewModel.sendEvent(FlashSaleConfirmEvent.OpenAddressList)
                    },
                    onShowCoupon = {
                        viewModel.sendEvent(FlashSaleConfirmEvent.ShowCouponPicker)
                    },
                    onSelectExpress = { option ->
                        val costText = option.quote?.shippingFee?.let { "\u00a5$it" }
                            ?: if (option.fee == 0) "\u5230\u4ed8" else "\u00a5${option.fee}"
                        viewModel.sendEvent(
                            FlashSaleConfirmEvent.SelectExpress(
                                option.type,
                                "${option.label} $costText"
                            )
                        )
                    },
                    onSelectPayType = { payType ->
                        viewModel.sendEvent(FlashSaleConfirmEvent.SelectPayType(payType))
                    },
                    onIntegralChange = { action ->
                        viewModel.sendEvent(FlashSaleConfirmEvent.Integral(action))
                    },
                    onMarkChanged = { mark ->
                        viewModel.sendEvent(FlashSaleConfirmEvent.MarkChanged(mark))
                    }
                )
            }
        }

        // Footer (only when order loaded)
        if (!state.isLoading && state.preOrder != null) {
            // Placed inside the outer Box and aligned to the bottom, so it overlays the Column; it
            // appears only when loading has finished and a preOrder exists.
            ConfirmFooter(
                state,
                { viewModel.sendEvent(FlashSaleConfirmEvent.ToggleAgreement) },
                { viewModel.sendEvent(FlashSaleConfirmEvent.ShowAgreement) },
                { viewModel.sendEvent(FlashSaleConfirmEvent.ShowAntiFraudAgreement) },
                { viewModel.sendEvent(FlashSaleConfirmEvent.Submit) },
                Modifier.align(Alignment.BottomCenter)
            )
        }
    }

    // Coupon picker
    if (state.showCouponPicker) {
        // Clearing the selection yields a null coupon, which sends a null id with a fixed
        // placeholder name; onRetry reuses ShowCouponPicker to request the coupon list again.
        OrderCouponPickerSheet(
            options = state.couponOptions,
            loading = state.couponLoading,
            error = state.couponLoadError,
            selectedCouponId = state.couponId,
            onDismiss = {
                viewModel.sendEvent(FlashSaleConfirmEvent.HideCouponPicker)
            },
            onSelect = { coupon ->
                viewModel.sendEvent(FlashSaleConfirmEvent.CouponSelected(coupon?.id, coupon?.name ?: "\u8bf7\u9009\u62e9"))
            },
            onRetry = {
                viewModel.sendEvent(FlashSaleConfirmEvent.ShowCouponPicker)
            }
        )
    }

    // Pay password sheet
    if (state.showPayPassword) {
        // The password typed in the sheet is passed straight to the view model; the sheet shows
        // its verifying state from payPasswordVerifying.
        OrderPayPasswordSheet(
            verifying = state.payPasswordVerifying,
            onDismiss = {
                viewModel.sendEvent(FlashSaleConfirmEvent.DismissPayPassword)
            },
            onSubmit = { password ->
                viewModel.sendEvent(FlashSaleConfirmEvent.PayPasswordSubmitted(password))
            }
        )
    }

    // Agreement sheet
    if (state.showAgreement) {
        CloudProcAgreementSheet(
            loading = state.agreementLoading,
            htmlContent = state.agreementContent,
            onAgreeAndClose = {
                viewModel.sendEvent(FlashSaleConfirmEvent.AgreeAndClose)
            },
            onDismiss = {
                viewModel.sendEvent(FlashSaleConfirmEvent.HideAgreement)
            }
        )
    }

    // Anti-fraud agreement sheet
    if (state.showAntiFraudAgreement) {
        // Unlike the sheet above, which sends AgreeAndClose on agree, both actions here only send
        // HideAntiFraudAgreement.
        CloudProcAgreementSheet(
            loading = state.antiFraudLoading,
            htmlContent = state.antiFraudContent,
            onAgreeAndClose = {
                viewModel.sendEvent(FlashSaleConfirmEvent.HideAntiFraudAgreement)
            },
            onDismiss = {
                viewModel.sendEvent(FlashSaleConfirmEvent.HideAntiFraudAgreement)
            }
        )
    }

    // Insufficient balance alert
    if (state.showInsufficientBalance) {
        // Dismissing only clears the alert, while confirming sends GoRecharge, which the view
        // model handles.
        ConfirmAlert(
            title = "\u4f59\u989d\u4e0d\u8db3",
            actionText = "\u53bb\u5145\u503c",
            onDismiss = {
                viewModel.sendEvent(FlashSaleConfirmEvent.DismissInsufficientBalance)
            },
            onConfirm = {
                viewModel.sendEvent(FlashSaleConfirmEvent.GoRecharge)
            }
        )
    }

    // Insufficient material alert
    if (state.showInsufficientMaterial) {
        // Same pattern as the balance alert; confirming sends GoBuyMaterial. The top-up dialog
        // after it shows whenever topUpConfirmation is set and shows its busy state from
        // isToppingUp.
        ConfirmAlert(
            title = "\u4f59\u6599\u4e0d\u8db3",
            actionText = "\u53bb\u8865\u6599",
            onDismiss = {
                viewModel.sendEvent(FlashSaleConfirmEvent.DismissInsufficientMaterial)
            },
            onConfirm = {
                viewModel.sendEvent(FlashSaleConfirmEvent.GoBuyMaterial)
            }
        )
    }

    // Material top-up confirm dialog
    state.topUpConfirmation?.let { conf ->
        MaterialTopUpConfirmDialog(
            request = conf,
            loading = state.isToppingUp,
            onDismiss = {
                viewModel.sendEvent(FlashSaleConfirmEvent.DismissMaterialTopUp)
            },
            onConfirm = {
                viewModel.sendEvent(FlashSaleConfirmEvent.ConfirmMaterialTopUp)
            }
        )
    }

    // Snackbar
    Popup(
        alignment = Alignment.BottomCenter,
        properties = PopupProperties(focusable = false)
    ) {
        // The popup is not focusable, so it does not take focus or key input away from the sheets
        // and text fields beneath while a message is shown.
        ConfirmSnackbarPopup(snackbarHostState)
    }
}

// Colors

private val PageBg = AppColors.background
/**
 * File-private colours, so only composables declared in this file can use them; GoldPrimary tints
 * the loading spinner above.
 */
private val GoldPrimary = Color(0xFFF8C008)
private val PriceRed = Color(0xFFFC5445)
private val TextDark = Color(0xFF282828)
private val TextGray = AppColors.textSecondary
private val TextHint = AppColors.textHint
private val Divider = Color(0xFFF0F0F0)
private val White = Color.White

// Sections

private val SectionShape = AppShapes.largeCard

/**
 * File-private list built once at file initialisation, with three ExpressOption entries.
 */
private val expressOptions = listOf(
    ExpressOption(2, "\u987a\u4e30\u9646\u8fd0", 15),
    ExpressOption(3, "\u987a\u4e30\u7a7a\u8fd0", 24),
    ExpressOption(4, "\u987a\u4e30\u5230\u4ed8", 0)
)
