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

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil3.compose.AsyncImage
import com.garderex.userapp.core.platform.AlipayPayment
import com.garderex.userapp.core.platform.YikeCashierLauncher
import com.garderex.userapp.core.ui.AppAgreementRow
import com.garderex.userapp.core.ui.AppAgreementText
import com.garderex.userapp.core.ui.AppConfirmDialog
import com.garderex.userapp.core.ui.AppSnackbarHost
import com.garderex.userapp.core.ui.AppSubmitButton
import com.garderex.userapp.core.ui.AppTopBar
import com.garderex.userapp.core.ui.AppTopBarDefaults
import com.garderex.userapp.core.ui.CommonStatusContent
import com.garderex.userapp.core.ui.inferCommonStatusType
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.data.remote.api.CheckoutShippingOption
import com.garderex.userapp.domain.model.FlashSaleOrderDetail
import com.garderex.userapp.domain.model.FlashSaleOrderInfo
import com.garderex.userapp.domain.model.FlashSalePreOrder
import com.garderex.userapp.feature.home.formatWeight
import com.garderex.userapp.feature.materialtopup.MaterialTopUpCheckout
import com.garderex.userapp.feature.materialtopup.MaterialTopUpConfirmDialog
import com.garderex.userapp.feature.order.CloudProcAgreementSheet
import com.garderex.userapp.feature.order.IntegralDeductionAction
import com.garderex.userapp.feature.order.OrderCouponPickerSheet
import com.garderex.userapp.feature.order.OrderPayPasswordSheet
import com.garderex.userapp.feature.payment.CheckoutPaymentSection
import com.garderex.userapp.feature.payment.CheckoutPaymentState
import com.garderex.userapp.feature.payment.toCheckoutPaymentMethod
import com.garderex.userapp.navigation.AppRoutes
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.jetbrains.compose.resources.painterResource
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.address_line
import userapp.shared.generated.resources.row_arrow

/**
 * Keeps no order data of its own. The screen state lives in viewModel, and the navigation lambdas
 * are only handed on to the effect collector or bound to the header, so a caller that omits them
 * gets no-op defaults.
 */
@Composable
internal fun FlashSaleConfirmScreen(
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
                    onOpenCoupon = {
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
                    onPayType = { payType ->
                        viewModel.sendEvent(FlashSaleConfirmEvent.SelectPayType(payType))
                    },
                    onIntegralAction = { action ->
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
            coupons = state.couponOptions,
            loading = state.couponLoading,
            errorMessage = state.couponLoadError,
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
            html = state.agreementContent,
            onConfirm = {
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
            html = state.antiFraudContent,
            onConfirm = {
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
            confirmText = "\u53bb\u5145\u503c",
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
            confirmText = "\u53bb\u8865\u6599",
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
            confirmation = conf,
            isLoading = state.isToppingUp,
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
        FlashSaleConfirmSnackbar(snackbarHostState)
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

/*
 * Private building blocks for the flash-sale order confirmation screen: a helper that posts a Load
 * event with the merchant and activity ids to the view model, a white top bar with back action, a
 * raised snackbar host, and a full-size load-error state with retry.
 */

private fun sendLoadEvent(
    model: FlashSaleConfirmViewModel,
    merchantId: String,
    activityId: String,
) {
    // Wraps both ids in one Load event so callers need not build it themselves.
    model.sendEvent(FlashSaleConfirmEvent.Load(merchantId, activityId))
}

@Composable
private fun ConfirmHeader(
    pagePath: String,
    onBack: () -> Unit,
) {
    AppTopBar(
        "确认订单",
        pagePath,
        onBack = onBack,
        colors = AppTopBarDefaults.colors(White),
    )
}

@Composable
private fun FlashSaleConfirmSnackbar(snackbarHostState: SnackbarHostState) {
    // Kept clear of the bottom action bar
    AppSnackbarHost(
        snackbarHostState,
        Modifier
            .padding(horizontal = AppSpacing.large)
            .padding(bottom = 76.dp),
    )
}

@Composable
private fun ConfirmLoadError(
    message: String,
    onRetry: () -> Unit,
) {
    // The status type comes from the fixed failure title plus the raw message, while the shown
    // description replaces a blank or whitespace-only message with a default retry prompt.
    val type = inferCommonStatusType("订单加载失败", message)
    CommonStatusContent(
        type,
        onRetry,
        Modifier.fillMaxSize(),
        description = message.ifBlank { "订单加载失败，请重新尝试" },
    )
}


/*
 * Builds the scrollable body of the flash-sale order confirmation screen from a
 * FlashSaleConfirmState as a LazyColumn of card sections: goods, fees, fulfillment, payment, and a
 * coupon and remark block. It keeps no state of its own. Every user action goes up through a
 * callback, so the caller updates the state and the screen recomposes. Sections that read the
 * pre-order's order info appear only when that info exists, while the fulfillment and remark
 * sections always render.
 */

/**
 * These colours are private to this file and are used for section backgrounds, the divider and the
 * remark label.
 */

@Composable
private fun ConfirmOrderContent(
    state: FlashSaleConfirmState,
    onOpenAddress: () -> Unit,
    onOpenCoupon: () -> Unit,
    onSelectExpress: (ExpressOption) -> Unit,
    onPayType: (String) -> Unit,
    onIntegralAction: (IntegralDeductionAction) -> Unit,
    onMarkChanged: (String) -> Unit,
) {
    // This is null while preOrder is null or has no orderInfoVo, and it gates the goods, fees and
    // payment items.
    val info = state.preOrder?.orderInfoVo
    // Comparing with true makes a missing preOrder count as having no coupon, so the coupon row
    // stays hidden.
    val showCouponSection = state.preOrder?.isCoupon == true
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(
            start = AppSpacing.pageHorizontal,
            top = AppSpacing.pageVertical,
            end = AppSpacing.pageHorizontal,
            bottom = 112.dp,
        ),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.cardGap),
    ) {
        if (info != null) {
            // Each item has a fixed key, so the goods and fees items keep their identity when the
            // gated items appear or disappear around them.
            item(key = "goods") {
                GoodsSection(info = info)
            }
            item(key = "fees") {
                FeeSection(state = state, info = info)
            }
        }
        item(key = "fulfillment") {
            // Clipping comes before the background so the white fill stays inside the rounded
            // section shape shared by the address and express rows.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(SectionShape)
                    .background(White),
            ) {
                AddressSection(state = state, onOpenAddress = onOpenAddress)
                ExpressSection(
                    selectedType = state.expressType,
                    isSvip = state.isSvip,
                    quotes = state.shippingOptions,
                    shippingError = state.shippingError,
                    onSelect = onSelectExpress,
                )
            }
        }
        if (info != null) {
            item(key = "payment") {
                PaymentSection(
                    state = state,
                    info = info,
                    onPayType = onPayType,
                    onIntegralAction = onIntegralAction,
                )
            }
        }
        item(key = "supplement") {
            Section {
                // The title follows the coupon flag: "优惠与备注" when the coupon row is shown,
                // otherwise "订单备注" for the remark alone.
                SectionTitle(if (showCouponSection) "优惠与备注" else "订单备注")
                if (showCouponSection) {
                    ActionRow(
                        label = "优惠券",
                        value = state.couponTitle,
                        onClick = onOpenCoupon,
                    )
                    HorizontalDivider(color = Divider)
                }
                // The top gap is added only when the coupon row and divider sit above the remark.
                // Otherwise the remark starts right under the title.
                Column(modifier = Modifier.padding(top = if (showCouponSection) AppSpacing.medium else AppSpacing.none)) {
                    Text(
                        text = "备注信息",
                        color = TextDark,
                        fontWeight = FontWeight.Medium,
                        style = AppTypography.body,
                    )
                    Spacer(Modifier.height(AppSpacing.small))
                    // The input shows state.mark and reports each edit through onMarkChanged, so
                    // it changes only when the caller updates the state.
                    RemarkInput(
                        value = state.mark,
                        onValueChange = onMarkChanged,
                    )
                }
            }
        }
    }
}

/*
 * Renders the checkout's express-delivery picker: a titled column that shows either a message or
 * an equal-width row of selectable cards, one card per shipping option. Options come from server
 * quotes when they exist, and otherwise from the default expressOptions list. Each card compares
 * its type with selectedType to decide its highlight and reports taps through onSelect, so the
 * caller holds the selection state. For each card, the quote decides whether it reads as cash on
 * delivery or shows a price, possibly beside a struck-through original; without a quote, the local
 * fee and isSvip decide.
 */

/**
 * GoldPrimary colours the selected card's border and any price that is selected or discounted.
 */

@Composable
private fun ExpressSection(
    selectedType: Int,
    isSvip: Boolean,
    quotes: List<CheckoutShippingOption>?,
    shippingError: String?,
    onSelect: (ExpressOption) -> Unit
) {
    val shape = AppShapes.card

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(AppSpacing.large),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        SectionTitle("快递方式")

        // An error message takes precedence over everything else. A non-null but empty quote list
        // shows the fallback text, while a null list with no error falls through to the default
        // options.
        if (shippingError != null || (quotes != null && quotes.isEmpty())) {
            Text(
                text = shippingError ?: "暂无可用快递方式",
                color = TextHint,
                style = AppTypography.body
            )
            return@Column
        }

        // Options built from quotes carry fee 0, so their price text always comes from the quote's
        // strings; only the default options use the fee field.
        val options = quotes
            ?.map { quote -> ExpressOption(quote.expressType, quote.name, 0, quote) }
            ?: expressOptions

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(AppSpacing.small),
            verticalAlignment = Alignment.Top
        ) {
            options.forEach { option ->
                val selected = selectedType == option.type
                // Keying on onSelect and option keeps the same lambda across recompositions, so
                // clickable does not receive a new callback on each pass.
                val onClick = remember(onSelect, option) { { onSelect(option) } }
                // weight(1f) splits the row evenly, so three options each take a third of the
                // width.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = 52.dp)
                        .clip(shape)
                        .background(if (selected) Color(0xFFFFFDF5) else AppColors.surfaceMuted)
                        .border(
                            width = if (selected) AppBorders.emphasis else AppBorders.standard,
                            color = if (selected) GoldPrimary else AppColors.border,
                            shape = shape
                        )
                        .clickable(onClick = onClick)
                        .padding(horizontal = AppSpacing.tiny, vertical = AppSpacing.compact),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        text = option.label,
                        color = TextDark,
                        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                        maxLines = 1,
                        style = AppTypography.body
                    )
                    // With a quote, a card counts as cash on delivery only when cod is set and
                    // shippingFee parses to zero, so "0.00" qualifies and a non-numeric fee does
                    // not. Without a quote, a zero fee alone means cash on delivery.
                    val isCodOption = option.quote?.let { quote ->
                        quote.cod && quote.shippingFee.toDoubleOrNull() == 0.0
                    } ?: (option.fee == 0)
                    // With a quote, the discount shows whenever baseFee exceeds shippingFee, for
                    // example a base of 12 and a shipping fee of 6. Without a quote, SVIP status
                    // alone decides.
                    val showSvipDiscount = option.quote?.let { quote ->
                        val fee = quote.shippingFee.toDoubleOrNull()
                        val base = quote.baseFee.toDoubleOrNull()
                        fee != null && base != null && base > fee
                    } ?: isSvip
                    if (isCodOption) {
                        Text(
                            text = "到付",
                            color = if (selected) GoldPrimary else TextHint,
                            maxLines = 1,
                            style = AppTypography.hint
                        )
                    } else {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(AppSpacing.micro),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            if (showSvipDiscount) {
                                // The struck-through original uses the quote's baseFee, or the
                                // full default fee when there is no quote.
                                Text(
                                    text = "¥${option.quote?.baseFee ?: option.fee}",
                                    color = TextHint,
                                    textDecoration = TextDecoration.LineThrough,
                                    maxLines = 1,
                                    style = AppTypography.assistLabel
                                )
                            }
                            // Without a quote, SVIP members see half of the default fee
                            val price = option.quote?.shippingFee
                                ?: if (isSvip) formatExpressFee(option.fee / 2.0) else option.fee
                            // For example, a default option with fee 12 shown to an SVIP member
                            // displays ¥12 struck through beside the value from
                            // formatExpressFee(6.0).
                            Text(
                                text = "¥$price",
                                color = if (selected || showSvipDiscount) GoldPrimary else TextHint,
                                maxLines = 1,
                                style = AppTypography.hint
                            )
                        }
                    }
                }
            }
        }
    }
}

/*
 * Renders the shipping-address block of a flash-sale order confirmation screen in Compose, reading
 * only fields of FlashSaleConfirmState and reporting taps through a single callback. It picks
 * between a filled address card and a selection prompt based on whether the address name is blank.
 * In both cases it adds a trailing arrow and closes with a full-width decorative strip. A small
 * helper turns an express fee Double into display text without a trailing ".0".
 */

/**
 * File-level colors: the dark text and red are fixed here, while the gray and hint tones are taken
 * from AppColors.
 */

/**
 * Whole numbers drop the decimal part, so 8.0 becomes "8" while 8.5 stays "8.5"; only values with
 * no fractional part take the Int path.
 */
private fun formatExpressFee(value: Double): String {
    return if (value % 1.0 == 0.0) value.toInt().toString() else value.toString()
}

@Composable
private fun AddressSection(
    state: FlashSaleConfirmState,
    onOpenAddress: () -> Unit,
) {
    // The whole column, decorative strip included, is the tap target, so a tap anywhere in the
    // section calls onOpenAddress.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onOpenAddress),
    ) {
        // heightIn(min = 92.dp) keeps this row at least 92dp tall in both branches, so the shorter
        // prompt layout takes the same minimum space as a filled address.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 92.dp)
                .padding(AppSpacing.large),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A non-blank name is the only test for showing a chosen address; phone and address
            // text are shown as they are, even if empty.
            if (state.addressName.isNotBlank()) {
                // weight(1f) gives the text column all width left over after the arrow, keeping
                // the arrow at the right edge.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = "收货地址",
                        color = TextDark,
                        style = AppTypography.sectionTitle,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Spacer(modifier = Modifier.height(AppSpacing.small))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            text = state.addressName,
                            color = TextDark,
                            style = AppTypography.body,
                            fontWeight = FontWeight.Medium,
                        )
                        Spacer(modifier = Modifier.width(AppSpacing.medium))
                        Text(
                            text = state.addressPhone,
                            color = TextGray,
                            style = AppTypography.body,
                        )
                    }
                    Spacer(modifier = Modifier.height(AppSpacing.compact))
                    Row(verticalAlignment = Alignment.Top) {
                        // The red "[默认]" ("default") tag appears only for the default address and
                        // pushes the address text to the right.
                        if (state.addressIsDefault) {
                            Text(
                                text = "[默认]",
                                color = PriceRed,
                                style = AppTypography.hint,
                            )
                            Spacer(modifier = Modifier.width(AppSpacing.compact))
                        }
                        // weight(1f) keeps the address within the width left beside the tag; it
                        // wraps to at most two lines and ends with an ellipsis beyond that.
                        Text(
                            text = state.addressText,
                            color = TextGray,
                            style = AppTypography.hint,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.weight(1f),
                        )
                    }
                }
            } else {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = "收货地址",
                        color = TextDark,
                        style = AppTypography.sectionTitle,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Spacer(modifier = Modifier.height(AppSpacing.small))
                    // The prompt ("please select a shipping address") uses the hint color so it
                    // reads as a placeholder rather than data.
                    Text(
                        text = "请选择收货地址",
                        color = TextHint,
                        style = AppTypography.body,
                    )
                }
            }
            // The arrow is decorative, so contentDescription is null, and it is drawn in both
            // branches.
            Image(
                painter = painterResource(Res.drawable.row_arrow),
                contentDescription = null,
                modifier = Modifier.size(18.dp),
            )
        }
        // FillBounds stretches the strip image to the full width at 3dp tall, ignoring its own
        // aspect ratio.
        Image(
            painter = painterResource(Res.drawable.address_line),
            contentDescription = null,
            modifier = Modifier
                .fillMaxWidth()
                .height(3.dp),
            contentScale = ContentScale.FillBounds,
        )
    }
}

/*
 * Builds the goods block of the flash-sale confirmation screen from a FlashSaleOrderInfo, drawing
 * one row per order line and then a right-aligned item count row, with file-private colors shared
 * by every divider and the count text.
 */

/**
 * Color shared by the dividers between order lines and the one above the count row.
 */

// Goods section of the flash-sale confirmation screen: title, the order lines with
// dividers between them, and the total item count row.
@Composable
private fun GoodsSection(info: FlashSaleOrderInfo) {
    Section {
        SectionTitle("商品信息")
        info.orderDetailList.forEachIndexed { idx, detail ->
            GoodsRow(detail = detail)
            // Draws dividers only between rows, so three lines get two dividers; an empty list has
            // lastIndex -1 and gets none.
            if (idx < info.orderDetailList.lastIndex) {
                HorizontalDivider(color = Divider)
            }
        }
        // 共N件商品汇总
        HorizontalDivider(color = Divider)
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = AppSpacing.medium),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.End,
        ) {
            // A positive orderProNum wins; zero or negative falls back to summing cartNum, so
            // lines with 2 and 3 show 5.
            val total = info.orderProNum.takeIf { it > 0 } ?: info.orderDetailList.sumOf { it.cartNum }
            Text(text = "共${total}件商品", color = TextGray, style = AppTypography.body)
        }
    }
}

/*
 * Draws one goods line of the flash-sale order confirmation from a FlashSaleOrderDetail: a
 * thumbnail on the left and a text column on the right. The column shows the name with the
 * quantity, then one line per SKU attribute from parseFlashSaleSku, then the price from
 * formatMoney. The file-private colours keep every line in the same text and price tints.
 */

/**
 * Two fixed colours plus two theme colours stored under local names, used only by GoodsRow below.
 */

// One goods line of the confirm list: image, name with quantity, SKU attributes and price.
@Composable
private fun GoodsRow(detail: FlashSaleOrderDetail) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = AppSpacing.small),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // The label falls back to the store name when the product name is blank, the same fallback
        // the title uses, so screen readers hear what is shown. Fit keeps the whole image inside
        // the 70dp square, and the muted background fills any gap.
        AsyncImage(
            model = detail.image,
            contentDescription = detail.productName.ifBlank { detail.storeName },
            modifier = Modifier
                .size(70.dp)
                .clip(AppShapes.card)
                .background(AppColors.surfaceMuted),
            contentScale = ContentScale.Fit,
        )

        Spacer(Modifier.width(AppSpacing.small))

        // weight(1f) gives the column all the width left after the image and spacer. The 80dp
        // minimum keeps a line at least that tall when there are no SKU attributes.
        Column(
            modifier = Modifier
                .weight(1f)
                .heightIn(min = 80.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // The weighted name takes the leftover width and is cut to one ellipsised line, so
                // the quantity (for example "x2" for cartNum 2) always stays visible at the right.
                Text(
                    text = detail.productName.ifBlank { detail.storeName },
                    modifier = Modifier.weight(1f),
                    color = TextDark,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = AppTypography.body,
                )
                Text(
                    text = "x${detail.cartNum}",
                    color = TextGray,
                    style = AppTypography.hint,
                )
            }

            // Each pair becomes its own one-line "key:value" text. When parsing yields no pairs,
            // the price follows the name directly.
            parseFlashSaleSku(detail.sku).forEach { (key, value) ->
                Text(
                    text = "$key:$value",
                    color = TextHint,
                    maxLines = 1,
                    style = AppTypography.hint,
                )
            }

            Spacer(Modifier.height(AppSpacing.small))
            // The price is shown as ¥ followed by formatMoney's output.
            Text(
                text = "¥${formatMoney(detail.price)}",
                color = PriceRed,
                style = AppTypography.inlineAmount,
            )
        }
    }
}

/*
 * Builds two private pieces for a flash-sale confirmation layout: a full-width tappable row that
 * pairs a label with a right-aligned single-line value and a trailing arrow, and a multi-line
 * remark field on a grey rounded background. Both are stateless: the caller holds the value and
 * gets taps or edits back through callbacks, so nothing changes on screen until the caller passes
 * in a new value. The file-level colors keep row labels and typed remark text in the same dark
 * shade.
 */

/**
 * Dark shade shared by row labels and the remark field's typed text.
 */

// Tappable label/value row ending in an arrow icon.
@Composable
private fun ActionRow(label: String, value: String, onClick: () -> Unit) {
    // Because clickable comes before padding, the vertical padding is inside the tap target, so
    // taps just above or below the text still fire onClick.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = AppSpacing.medium),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            color = TextDark,
            fontWeight = FontWeight.Medium,
            style = AppTypography.body,
        )
        Spacer(Modifier.width(AppSpacing.medium))
        // weight(1f) gives the value all the width left after the label, spacers and arrow. A long
        // value is cut with an ellipsis instead of pushing the arrow off the row, and
        // TextAlign.End keeps a short value next to the arrow.
        Text(
            text = value,
            modifier = Modifier.weight(1f),
            color = TextHint,
            style = AppTypography.compactAction,
            textAlign = TextAlign.End,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Spacer(Modifier.width(AppSpacing.compact))
        // The arrow is decorative, so its null contentDescription keeps it out of accessibility.
        Image(
            painter = painterResource(Res.drawable.row_arrow),
            contentDescription = null,
            modifier = Modifier.size(17.dp),
        )
    }
}

// Remark text field that shows a placeholder while the value is blank.
@Composable
private fun RemarkInput(value: String, onValueChange: (String) -> Unit) {
    // heightIn(min = 76.dp) keeps the empty field at least that tall and lets it grow as lines are
    // added.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        textStyle = AppTypography.body.copy(color = TextDark, lineHeight = AppTypography.proportionalLineHeight),
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 76.dp),
        decorationBox = { inner ->
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .clip(AppShapes.input)
                    .background(Color(0xFFF9F9F9))
                    .padding(AppSpacing.small),
                contentAlignment = Alignment.TopStart,
            ) {
                // The placeholder is drawn before inner, so the cursor and typed text sit on top
                // of it. Since isBlank is used, the placeholder also shows when the value is only
                // spaces.
                if (value.isBlank()) Text("请添加备注（150字以内）", style = AppTypography.body, color = AppColors.textDisabled)
                // The field's editable text and cursor appear only where inner() is called.
                inner()
            }
        },
    )
}

/*
 * Two private composables draw the payment and fee parts of the flash-sale confirm screen from a
 * FlashSaleConfirmState and a FlashSaleOrderInfo. PaymentSection shows the leftover-material
 * balance and passes method choice and integral deduction on to CheckoutPaymentSection. It sends
 * the user's choices back through the onPayType and onIntegralAction callbacks. FeeSection lists
 * the fee breakdown rows, then the payable total and the account balance. Neither function changes
 * state itself.
 */

@Composable
private fun PaymentSection(
    state: FlashSaleConfirmState,
    info: FlashSaleOrderInfo,
    onPayType: (String) -> Unit,
    onIntegralAction: (IntegralDeductionAction) -> Unit,
) {
    // Payment choices stay editable only while the price is confirmed, not recomputing and the order not expired.
    val canOperate = !flashSalePaymentLocked(state) && state.isPriceConfirmed && !state.isComputingPrice && !state.isExpired
    Column(verticalArrangement = Arrangement.spacedBy(AppSpacing.medium)) {
        Section {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("余料抵扣", Modifier.weight(1f), color = TextDark, style = AppTypography.body)
                // A null preOrder shows the available balance as a formatted 0.0 rather than
                // leaving the row empty.
                Text("可用 ${formatWeight(state.preOrder?.auBalance ?: 0.0)}", color = AppColors.textGold, style = AppTypography.hint)
            }
        }
        // CheckoutPaymentSection gets enabled = canOperate, so a locked payment, a pending price,
        // a recomputation or an expired order disables method selection. It gets integral as null
        // whenever flashSaleSupportsIntegralDeduction is false.
        CheckoutPaymentSection(
            state = CheckoutPaymentState(
                methods = state.paymentMethods.map { it.toCheckoutPaymentMethod() },
                selectedKey = state.payType,
                balanceText = formatMoney(info.userBalance),
                loading = state.paymentPolicyLoading,
                error = state.paymentPolicyError,
                selectionEnabled = canOperate,
            ),
            onSelect = onPayType,
            testTag = "flash_sale_payment_card",
            integral = state.integral.takeIf { flashSaleSupportsIntegralDeduction(state) },
            integralTestTag = "flash_sale_integral_card",
            onIntegralAction = onIntegralAction,
        )
    }
}

/*
 * Renders the fee breakdown and the agreement consent row of the flash sale confirmation screen.
 * FeeSection reads line amounts from a FlashSaleOrderInfo but takes the payable figure from the
 * confirm state, and draws every line through FeeRow so labels and values share one layout.
 * AgreementSection holds no state: the checked flag and all callbacks come from the caller.
 */

/**
 * Unlike the hex colors above, this one comes from the shared theme, so secondary text follows
 * AppColors.
 */

@Composable
private fun FeeSection(info: FlashSaleOrderInfo, state: FlashSaleConfirmState) {
    Section {
    SectionTitle("金额明细")

    FeeRow("商品总价", "工费：¥${formatMoney(info.totalLaborCost)}")
    // Coupon, freight and additional fees appear only when strictly positive, so a zero amount
    // hides its row, while the labor cost row always shows.
    if (info.couponFee > 0) FeeRow("优惠券抵扣", "-¥${formatMoney(info.couponFee)}")
    if (info.freightFee > 0) FeeRow("运费", "+¥${formatMoney(info.freightFee)}")
    if (info.totalAdditionalAmount > 0) FeeRow("附加费", "+¥${formatMoney(info.totalAdditionalAmount)}")

    HorizontalDivider(modifier = Modifier.padding(vertical = AppSpacing.small), color = Divider)

    // The payable amount is read from the state through flashSaleDisplayPayAmount rather than
    // summed here from info's fields.
    FeeRow("应付金额", "¥${flashSaleDisplayPayAmount(state)}", emphasized = true)
    }
}

@Composable
private fun FeeRow(label: String, value: String, emphasized: Boolean = false) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = AppSpacing.tiny),
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            text = label,
            color = if (emphasized) TextDark else TextGray,
            fontWeight = if (emphasized) FontWeight.SemiBold else FontWeight.Normal,
            style = AppTypography.body,
        )
        // The weighted spacer takes all leftover width, pinning the label to the start and the
        // value to the end of the row.
        Spacer(modifier = Modifier.weight(1f))
        Text(
            text = value,
            color = if (emphasized) PriceRed else TextDark,
            fontWeight = if (emphasized) FontWeight.Bold else FontWeight.Normal,
            style = if (emphasized) AppTypography.inlineAmount else AppTypography.body,
        )
    }
}

@Composable
private fun AgreementSection(
    checked: Boolean,
    onToggle: () -> Unit,
    onOpenAgreement: () -> Unit,
    onOpenAntiFraudAgreement: () -> Unit,
) {
    AppAgreementRow(
        checked = checked,
        onToggle = onToggle,
        parts = listOf(
            AppAgreementText("我已阅读并同意"),
            AppAgreementText("《云加工协议》", onClick = onOpenAgreement),
            AppAgreementText("《反诈安全协议》", onClick = onOpenAntiFraudAgreement),
        ),
        modifier = Modifier.padding(horizontal = AppSpacing.large, vertical = AppSpacing.compact),
    )
}

/*
 * Renders the bottom bar of the flash-sale confirmation screen entirely from one
 * FlashSaleConfirmState and holds no state of its own, forwarding every tap to caller-supplied
 * callbacks. The agreement row sits above a row holding the price and the submit button. The
 * button's enabled flag, label and spinner are recomputed from the state on each recomposition.
 */

// Bottom bar: agreement row, total price and the submit button with countdown.
@Composable
  private fun ConfirmFooter(
    state: FlashSaleConfirmState,
    onToggleAgreement: () -> Unit,
    onOpenAgreement: () -> Unit,
    onOpenAntiFraudAgreement: () -> Unit,
    onSubmit: () -> Unit,
    modifier: Modifier = Modifier,
  ) {
    // The background is applied before the inset paddings, so white also fills the area behind the
    // navigation bar and keyboard insets that lift the content.
    Column(
      modifier = modifier
        .fillMaxWidth()
        .background(White)
        .navigationBarsPadding()
        .imePadding(),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start,
    ) {
      // The arguments are positional, so their order must match AgreementSection's parameter
      // order.
      AgreementSection(
        state.agreementChecked,
        onToggleAgreement,
        onOpenAgreement,
        onOpenAntiFraudAgreement,
      )

      Row(
        modifier = Modifier
          .fillMaxWidth()
          .padding(
            start = AppSpacing.large,
            top = 0.dp,
            end = AppSpacing.large,
            bottom = AppSpacing.small,
          ),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
      ) {
        // weight(1f) gives the price group all the width the button leaves free, so a long amount
        // is ellipsized instead of pushing the button out.
        Row(
          Modifier.weight(1f),
          verticalAlignment = Alignment.Bottom,
        ) {
          Text(
            text = "合计: ",
            color = TextDark,
            style = AppTypography.body,
          )
          Text(
            text = "¥${flashSaleDisplayPayAmount(state)}",
            color = PriceRed,
            style = AppTypography.pageTitle,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
          )
          // While isComputingPrice is true, a small gold spinner sits to the right of the amount.
          if (state.isComputingPrice) {
            Spacer(Modifier.width(AppSpacing.small))
            CircularProgressIndicator(
              modifier = Modifier.size(14.dp),
              strokeWidth = AppBorders.progress,
              color = GoldPrimary,
            )
          }
        }

        // All four conditions must hold. For example, a confirmed price that is being recomputed
        // still disables the button until computation ends.
        val confirmEnabled =
          !flashSalePaymentLocked(state) && !state.isExpired && !state.isComputingPrice &&
            state.isPriceConfirmed
        val submitText = buildAnnotatedString {
          append(if (state.isExpired) "订单已过期" else "立即结算")
          // The suffix appears only while the order is not expired and seconds remain. At 45
          // seconds the label reads 立即结算(45), with the number in the countdown colour. At 0 only
          // 立即结算 is shown.
          if (!state.isExpired && state.remainingSeconds > 0) {
            withStyle(
              SpanStyle(color = AppColors.countdown),
            ) {
              append("(${state.remainingSeconds})")
            }
          }
        }
        // IntrinsicSize.Max sizes the button to its full label but never below 120dp. The spinner
        // covers both submitting and payment preparation.
        AppSubmitButton(
          text = submitText,
          onClick = onSubmit,
          modifier = Modifier
            .widthIn(min = 120.dp)
            .width(IntrinsicSize.Max),
          enabled = confirmEnabled,
          loading = state.isSubmitting || state.isPreparingPayment,
          maxLines = 1,
        )
      }
    }
  }

/*
 * Private composables give the confirm screen a shared look. Section wraps any content in a
 * full-width, rounded, white, padded column. SectionTitle puts a semibold dark heading above that
 * content. ConfirmAlert sends both dismissal and the cancel button to one callback.
 * parseFlashSaleSku turns a flat JSON object into key/value pairs and returns an empty list on any
 * failure.
 */

// Shared building blocks of the flash-sale confirm screen: the cancel/confirm
// alert, the white section container with its title, and the parser for the
// flash-sale SKU JSON.

@Composable
private fun ConfirmAlert(title: String, confirmText: String, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    // Both the cancel button and onDismiss call onDismiss, so cancelling and dismissing behave the
    // same way.
    AppConfirmDialog(
        title = title,
        confirmText = confirmText,
        onConfirm = onConfirm,
        onDismissRequest = onDismiss,
    )
}

@Composable
private fun Section(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // Clipping comes before the background so the white fill takes the card shape. Padding comes
    // last so it insets the content inside that fill.
    Column(
        modifier
            .fillMaxWidth()
            .clip(SectionShape)
            .background(White)
            .padding(AppSpacing.large),
    ) { content() }
}

@Composable
private fun SectionTitle(text: String) {
    Text(
        text,
        modifier = Modifier.padding(bottom = AppSpacing.small),
        color = TextDark,
        style = AppTypography.sectionTitle,
        fontWeight = FontWeight.SemiBold,
    )
}

fun parseFlashSaleSku(raw: String): List<Pair<String, String>> {
    if (raw.isBlank()) return emptyList()
    // Non-object JSON, or a nested object or array as a value, throws here and yields an empty
    // list, so one bad entry drops every pair. For example, {"size":"M","qty":2} becomes
    // [("size","M"),("qty","2")].
    return runCatching {
        Json.parseToJsonElement(raw).jsonObject.entries.map { (key, value) -> key to value.jsonPrimitive.content }
    }.getOrDefault(emptyList())
}
