/*
 * Renders the order confirmation screen from the view model's UI state and reacts to its one-shot
 * effects. Payment results first report to the alipayPayment consult hooks, then hand off to the
 * success or order-detail callback. Cashier launches use alipayPayment.activity, and a failed
 * start shows a toast. The toast is local state that a second effect clears. The content is
 * wrapped in a design scale chosen by whether the order's mallType is 1.
 */
package com.garderex.userapp.feature.order

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil3.compose.AsyncImage
import com.garderex.userapp.R
import com.garderex.userapp.core.platform.AlipayPayment
import com.garderex.userapp.core.platform.YikeCashierLauncher
import com.garderex.userapp.core.ui.AppConfirmDialog
import com.garderex.userapp.core.ui.AppAgreementRow
import com.garderex.userapp.core.ui.AppAgreementText
import com.garderex.userapp.core.ui.AppSubmitButton
import com.garderex.userapp.core.ui.AppTopBar
import com.garderex.userapp.core.ui.CommonStatusContent
import com.garderex.userapp.core.ui.appDesignDensity
import com.garderex.userapp.core.ui.inferCommonStatusType
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSizes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.core.util.formatFixed
import com.garderex.userapp.data.remote.dto.MallShippingOptionDto
import com.garderex.userapp.domain.model.CheckoutLiveSource
import com.garderex.userapp.domain.model.Coupon
import com.garderex.userapp.domain.model.IntegralDeductionConfig
import com.garderex.userapp.domain.model.IntegralDeductionPreview
import com.garderex.userapp.domain.model.OrderConfirm
import com.garderex.userapp.domain.model.OrderConfirmItem
import com.garderex.userapp.domain.model.PaymentMethodAvailability
import com.garderex.userapp.domain.model.PaymentMethodCode
import com.garderex.userapp.domain.model.PaymentMethodPolicy
import com.garderex.userapp.domain.model.bbMallShippingText
import com.garderex.userapp.feature.payment.CheckoutPaymentSection
import com.garderex.userapp.feature.payment.CheckoutPaymentState
import com.garderex.userapp.feature.payment.toCheckoutPaymentMethod
import com.garderex.userapp.navigation.AppRoutes
import kotlin.math.min
import kotlin.ranges.coerceAtLeast
import kotlin.text.removePrefix
import kotlin.text.toDoubleOrNull
import kotlin.text.trim
import kotlinx.coroutines.delay
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.figma_order_check_vector
import userapp.shared.generated.resources.figma_order_chevron_right_vector
import userapp.shared.generated.resources.submit_order_bei_coin
import userapp.shared.generated.resources.submit_order_gold_payment

private const val BEI_MALL_SUBMIT_DESIGN_WIDTH = 390f

private val PageBg = AppColors.background

private val CardBg = AppColors.surface

private val Gold = AppColors.actionGold

private val GoldText = AppColors.textGold

private val PriceRed = AppColors.price

private val TextDark = AppColors.textPrimary

private val TextGray = AppColors.textSecondary

private val TextWeak = AppColors.textHint

private val Outline = Color(0xFF9CA3AF)

private val RemarkBg = Color(0xFFF9F9FB)

private val FooterDivider = AppColors.divider

@Composable
internal fun OrderConfirmScreen(
    viewModel: OrderConfirmViewModel,
    alipayPayment: AlipayPayment,
    yikeCashierLauncher: YikeCashierLauncher = YikeCashierLauncher(),
    onBack: () -> Unit = {},
    onSelectAddress: () -> Unit = {},
    onPaymentFinished: (String, Boolean, String, Long, Long, List<CheckoutLiveSource>) -> Unit = { _, _, _, _, _, _ -> },
    onNavigateRecharge: () -> Unit = {},
    onOpenOrderDetail: (String, Boolean, String) -> Unit = { _, _, _ -> },
) {
    // Collection only runs while the lifecycle is at least STARTED.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val toast = remember { mutableStateOf<String?>(null) }
    // Keyed on the view model, so the effect stream is collected once for as long as the screen is
    // in composition and is not restarted on recomposition.
    LaunchedEffect(viewModel) {
        viewModel.effect.collect(
            OrderConfirmEffectCollector(
                viewModel, onOpenOrderDetail, onPaymentFinished, onNavigateRecharge, alipayPayment, yikeCashierLauncher, toast,
            ),
        )
    }
    // Hides the toast again 1.8 s after it is shown.
    LaunchedEffect(toast.value) {
        // Keyed on the message, so a second toast arriving 1 s into the first cancels the old
        // timer and stays a full 1.8 s; the relaunch caused by the reset to null does nothing.
        if (toast.value != null) {
            delay(1_800)
            toast.value = null
        }
    }

    // confirm is null until loaded, and then isMallPage is false.
    val isMallPage = state.confirm?.mallType == 1

    OrderConfirmDesignScale(enabled = isMallPage) {
        OrderConfirmScreen(onBack = onBack, orderConfirmModel = viewModel, onSelectAddress = onSelectAddress, toastMessage = toast)
    }
}

/*
 * Renders the order confirmation page from the view model's state and turns every user action into
 * an OrderConfirmEvent sent through sendEvent, so the screen never changes order data itself. Each
 * recomposition picks one of three bodies: a loading text, a failure status with retry, or the
 * scrollable order content with a footer pinned below it. Overlays (a toast, the bottom sheets and
 * the agreement sheet) are stacked above the body inside one Box. Data flows one way: the view
 * model emits state, the screen collects it, and callbacks send events back.
 */

/**
 * Needs the view model to be built already; the first Load is not sent here, only on retry.
 */
@Composable
private fun OrderConfirmScreen(
    onBack: () -> Unit,
    orderConfirmModel: OrderConfirmViewModel,
    onSelectAddress: () -> Unit,
    // Overlay text; while it is null nothing is drawn.
    toastMessage: MutableState<String?>,
) {
    // Collects the state flow so every new emission recomposes the screen. The lambdas below read
    // uiState.value when they run, so they see the current state, not the state at composition
    // time.
    val uiState = orderConfirmModel.uiState.collectAsState()
    // Null until an order is loaded, and the body branch below hinges on it.
    val confirm = uiState.value.confirm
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
                    description = uiState.value.error,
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
                        onSelectAddress,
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
                    { orderConfirmModel.sendEvent(OrderConfirmEvent.ToggleAgreement(!uiState.value.agreed)) },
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

/*
 * Flips the order agreement flag and scales content to a fixed design width. When enabled, the
 * wrapper measures the available width and replaces LocalDensity for its content.
 */

/**
 * Sends the inverse of the current agreed value as the new one.
 */
private fun toggleAgreement(model: OrderConfirmViewModel, state: State<OrderConfirmState>) {
    model.sendEvent(OrderConfirmEvent.ToggleAgreement(!state.value.agreed))
}

@Composable
private fun OrderConfirmDesignScale(
    enabled: Boolean,
    content: @Composable () -> Unit
) {
    // When disabled, content is drawn directly at the unchanged density.
    if (!enabled) {
        content()
        return
    }

    val density = LocalDensity.current
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        // Scale relative to a 390dp-wide design so the layout fills the available width.
        val scale = maxWidth.value / BEI_MALL_SUBMIT_DESIGN_WIDTH
        // Rebuilt only when density or scale changes; a 780dp width gives scale 2.
        val scaledDensity = remember(density, scale) {
            appDesignDensity(density, scale)
        }
        CompositionLocalProvider(LocalDensity provides scaledDensity) {
            content()
        }
    }
}

/*
 * Builds the order confirmation form as one column: the address, a product card with coupon and
 * freight rows, an optional delivery-method card, a remark field, a money summary and the payment
 * section. It reads everything from the loaded OrderConfirm and the screen's OrderConfirmState and
 * keeps no state of its own, so each user action leaves through a callback and returns as a new
 * state. The mallType value switches the layout, the card heights, the rows shown and how prices
 * are labelled.
 */

/**
 * Theme colors are aliased once here so that every text and divider in the form uses the same
 * values; RemarkBg is a fixed color that only the remark input uses.
 */

/**
 * The callbacks for express choice and shipping retry default to no-ops, so callers with no
 * delivery-method flow can leave them out.
 */
@Composable
private fun OrderConfirmContent(
    confirm: com.garderex.userapp.domain.model.OrderConfirm,
    state: OrderConfirmState,
    onSelectAddress: () -> Unit,
    onSelectCoupon: () -> Unit,
    onMarkChanged: (String) -> Unit,
    onSelectPayType: (String) -> Unit,
    onIntegralAction: (IntegralDeductionAction) -> Unit,
    onSelectExpress: (Int) -> Unit = {},
    onRetryShipping: () -> Unit = {},
) {
    // Only mallType 1 counts as a mall order for layout: it gets a 14dp gap between blocks instead
    // of 12dp, a fixed column height and a shorter product card.
    val mallOrder = confirm.mallType == 1
    val blockGap = if (mallOrder) 14.dp else 12.dp
    Column(
        modifier = if (mallOrder) {
            // Mall orders give the column at least 510dp, while other orders wrap their content
            // and take only padding.
            Modifier
                .fillMaxWidth()
                .heightIn(min = 510.dp)
                .padding(
                    start = AppSpacing.pageHorizontal,
                    top = AppSpacing.pageVertical,
                    end = AppSpacing.pageHorizontal,
                    bottom = AppSpacing.spacious,
                )
        } else {
            Modifier.padding(
                horizontal = AppSpacing.pageHorizontal,
                vertical = AppSpacing.pageVertical,
            )
        },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        AddressSection(confirm, onSelectAddress)
        Spacer(Modifier.height(blockGap))
        WhiteCard(
            modifier = (
                if (mallOrder) {
                    // With exactly one item the card has a fixed height; with more items that
                    // value is only a minimum, so the card grows. For example, one mall item gives
                    // exactly 157dp, and three items give at least 157dp.
                    if (confirm.items.size == 1) Modifier.height(157.dp) else Modifier.heightIn(min = 157.dp)
                } else {
                    if (confirm.items.size == 1) Modifier.height(190.dp) else Modifier.heightIn(min = 190.dp)
                }
                ).testTag("submit_order_product_card"),
            contentPadding = PaddingValues(
                start = AppSpacing.large,
                top = AppSpacing.large,
                end = AppSpacing.large,
                bottom = AppSpacing.medium,
            ),
        ) {
            SubmitOrderProductList(
                products = confirm.items.map {
                    // A blank sku is shown as the default property label, and the price string is
                    // formatted according to the order's mallType.
                    SubmitOrderProductUi(
                        image = it.image,
                        name = it.name,
                        spec = "属性: ${it.sku.ifBlank { "默认" }}",
                        price = formatProductPrice(confirm.mallType, it.price),
                        quantity = it.quantity,
                        isIntegral = confirm.mallType != 0,
                    )
                },
            )
            HorizontalDivider(
                modifier = Modifier.padding(top = AppSpacing.large),
                thickness = AppBorders.divider,
                color = FooterDivider,
            )
            // The coupon picker appears only for mallType 0.
            if (confirm.mallType == 0) {
                CouponRow(state.couponTitle, onSelectCoupon)
            }
            // The freight row is shown only when realName is not blank.
            if (confirm.realName.isNotBlank()) {
                // The match is null when no express type is selected or no options are loaded yet,
                // and then the text falls back to the items' shipping text.
                val selected = state.shippingOptions?.firstOrNull { option ->
                    state.selectedExpressType?.let { option.expressType == it } == true
                }
                // The selected express option decides the freight text; otherwise the items' own shipping text is used.
                val shippingDetailText = selected?.let { dto ->
                    if (dto.cod) {
                        // A fee that is null or cannot be parsed counts as 0, which gives the
                        // plain cash-on-delivery label. A fee of "12" gives "到付 ¥12", built from
                        // the raw string rather than the parsed number. A selected option that is
                        // not cash on delivery always reads as free shipping here.
                        val shippingFee = dto.shippingFee?.toDoubleOrNull() ?: 0.0
                        if (shippingFee > 0.0) "到付 ¥${dto.shippingFee}" else "邮费到付"
                    } else {
                        "包邮"
                    }
                } ?: bbMallShippingText(confirm.items)
                FreightRow(confirm.mallType, confirm.freightFee, shippingDetailText)
            }
        }
        // The delivery card appears only for shippingType 1 with an address and once a quote has
        // started: loading, failed or returned options, even an empty list. Before any fetch, the
        // card stays hidden.
        if (state.shippingType == 1 && confirm.hasAddress &&
            (state.shippingLoading || state.shippingError != null || state.shippingOptions != null)
        ) {
            Spacer(Modifier.height(blockGap))
            WhiteCard {
                Text(text = "配送方式", color = TextDark, fontWeight = FontWeight.Bold, style = AppTypography.body)
                // The branches run in priority order: loading first, then the error, then an empty
                // list, then the options.
                if (state.shippingLoading) {
                    Text(text = "正在计算运费", color = TextWeak, style = AppTypography.body)
                } else if (state.shippingError != null) {
                    // The error message doubles as the label of the retry button.
                    TextButton(onClick = onRetryShipping) {
                        Text(text = state.shippingError, style = AppTypography.body)
                    }
                } else if (state.shippingOptions?.isEmpty() == true) {
                    Text(text = "当前地址暂无可用快递", color = TextWeak, style = AppTypography.body)
                } else {
                    // In this branch the options are already non-null given the outer condition;
                    // orEmpty only satisfies the nullable type.
                    state.shippingOptions.orEmpty().forEach { option ->
                        val selected = state.selectedExpressType?.let { option.expressType == it } == true
                        // The whole row is the selectable target, with a radio role, and it is
                        // locked while an order is submitting.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .selectable(
                                    selected = selected,
                                    enabled = !state.submitting,
                                    role = Role.RadioButton,
                                    onClick = { onSelectExpress(option.expressType) },
                                )
                                .padding(vertical = AppSpacing.small),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // A null onClick leaves the radio as a visual indicator only, so a tap
                            // is handled once, by the row.
                            RadioButton(selected = selected, onClick = null)
                            Text(
                                text = option.name,
                                modifier = Modifier
                                    .weight(1f)
                                    .padding(horizontal = AppSpacing.small),
                                color = TextDark,
                                style = AppTypography.body,
                            )
                            // Label choice: cash on delivery with a positive fee gives "到付 ¥fee";
                            // cash on delivery with a zero or unparseable fee gives "到付"; a mall
                            // order otherwise reads as free shipping; anything else shows "¥" and
                            // the raw fee, or just "¥" when the fee is null.
                            val price = when {
                                option.cod && (option.shippingFee?.toDoubleOrNull() ?: 0.0) > 0.0 -> "到付 ¥${option.shippingFee}"
                                option.cod -> "到付"
                                mallOrder -> "包邮"
                                else -> "¥${option.shippingFee.orEmpty()}"
                            }
                            Text(text = price, color = TextDark, style = AppTypography.body)
                        }
                    }
                }
            }
        }
        Spacer(Modifier.height(blockGap))
        // The remark card has a fixed 101dp height regardless of content.
        WhiteCard(modifier = Modifier.height(101.dp).testTag("submit_order_remarks_card")) {
            Text(
                text = "备注信息",
                color = TextDark,
                fontWeight = FontWeight.Bold,
                letterSpacing = if (mallOrder) AppTypography.letterSpacing else TextUnit.Unspecified,
                lineHeight = if (mallOrder) AppTypography.body.lineHeight else TextUnit.Unspecified,
                style = AppTypography.body,
            )
            Spacer(Modifier.height(AppSpacing.medium))
            // The input is single-line, and every keystroke goes straight to onMarkChanged; the
            // field shows state.mark, so it changes only when the caller updates the state.
            BasicTextField(
                value = state.mark,
                onValueChange = onMarkChanged,
                textStyle = AppTypography.body.copy(
                    color = TextDark,
                    fontWeight = FontWeight.Normal,
                    lineHeight = AppTypography.proportionalLineHeight,
                ),
                singleLine = true,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = AppSizes.inputMinHeight)
                    .clip(AppShapes.card)
                    .background(RemarkBg)
                    .padding(horizontal = AppSpacing.medium),
            ) { inner ->
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.CenterStart) {
                    // The placeholder also shows for whitespace-only remarks, and it is drawn
                    // before inner() so that the cursor and the field sit on top of it.
                    if (state.mark.isBlank()) {
                        Text(
                            text = "请输入备注(可选，如特殊定制需求)",
                            color = TextWeak,
                            letterSpacing = if (mallOrder) AppTypography.letterSpacing else TextUnit.Unspecified,
                            lineHeight = if (mallOrder) AppTypography.body.lineHeight else TextUnit.Unspecified,
                            style = AppTypography.body,
                        )
                    }
                    inner()
                }
            }
        }
        // The money breakdown card appears only for mallType 0.
        if (confirm.mallType == 0) {
            Spacer(Modifier.height(AppSpacing.medium))
            WhiteCard(modifier = Modifier.heightIn(min = 235.dp).testTag("submit_order_summary_card")) {
                MoneyBreakdown(confirm, state)
            }
        }
        Spacer(Modifier.height(blockGap))
        // The arguments are positional, so their order must match PaymentSection's parameters.
        // Payment choices are enabled only when nothing is submitting, no pay password is being
        // verified, the password sheet is closed and pendingYikeOrder is null.
        PaymentSection(
            confirm,
            state.paymentMethods,
            state.payType,
            onSelectPayType,
            state.integral,
            onIntegralAction,
            !state.submitting &&
                !state.payPasswordVerifying &&
                state.activeSheet != OrderConfirmSheet.PayPassword &&
                state.pendingYikeOrder == null,
            state.paymentPolicyLoading,
            state.paymentPolicyError,
        )
    }
}

/*
 * Builds parts of the order-confirmation screen: an address card filled from an OrderConfirm, and
 * a top bar with a fixed title and sizes. Both are stateless and send user actions back through
 * callbacks from the caller.
 */

/**
 * Background shared by cards on this screen, taken from the theme's surface color.
 */

// Forwards the chosen shipping option's express type to the selection callback.
private fun orderConfirmContentOption(onSelectExpressType: (Int) -> Unit, it: MallShippingOptionDto) = onSelectExpressType(it.expressType)

@Composable
private fun AddressSection(
    confirm: OrderConfirm,
    onSelectAddress: () -> Unit,
) {
    // Only mallType 1 gets the taller card. For example, mallType 0 gives a 73.dp minimum height.
    // The same flag goes to AddressCard so its content matches the card height.
    val isTallCard = confirm.mallType == 1
    val cardHeight = if (isTallCard) 76.dp else 73.dp

    // clip comes before background so the fill is cut to the bottomSheet shape. Swapping them
    // would paint past the rounded corners.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = cardHeight)
            .testTag("submit_order_address_card")
            .clip(AppShapes.bottomSheet)
            .background(CardBg),
    ) {
        AddressCard(
            name = confirm.realName,
            phone = confirm.phone,
            detail = confirm.addressDetail,
            isDefault = confirm.isDefaultAddress,
            onClick = onSelectAddress,
            showLineImage = true,
            isBeiMall = isTallCard,
        )
    }
}

@Composable
private fun OrderConfirmTopBar(
    pagePath: String?,
    onBack: () -> Unit,
) {
    // Empty lambdas fill the leading and trailing slots, so AppTopBar gets no extra side content.
    AppTopBar(
        title = "提交订单",
        pagePath = pagePath.orEmpty(),
        onBack = onBack,
        contentHeight = 44.dp,
        leftSlotWidth = 40.dp,
        rightSlotWidth = 40.dp,
        leadingContent = {},
        rightContent = {},
    )
}

/*
 * Renders the bottom bar of the order-confirmation screen: an agreement checkbox row above a line
 * holding the payable total and a fixed-width submit button. All state comes in as parameters, and
 * the footer only reports taps through its three callbacks, so the caller owns the agreement flag,
 * the submitting flag and the total. mallType switches the presentation: 0 puts a currency sign
 * before the amount and any other value puts a unit label after it. Only 1 adds a top divider,
 * baseline alignment and bold rather than extra-bold weight.
 */

/**
 * Theme colors are aliased once at file level so the footer refers to them by role.
 */

// Footer holding the agreement row, the payable total and the submit button.
@Composable
private fun OrderConfirmFooter(
    mallType: Int,
    payTotal: String,
    agreed: Boolean,
    submitting: Boolean,
    onToggleAgreement: () -> Unit,
    onOpenAgreement: () -> Unit,
    onSubmit: () -> Unit,
) {
    // background comes before navigationBarsPadding and the inner padding, so the surface color
    // also fills the inset area under the system navigation bar.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("submit_order_footer")
            .background(CardBg)
            .navigationBarsPadding()
            .then(
                if (mallType == 1) {
                    // Draws a 1dp line across the top edge of the area inside the navigation
                    // insets, behind the content. The stroke is centered on y = 0.
                    Modifier.drawBehind {
                        drawLine(
                            color = FooterDivider,
                            start = Offset.Zero,
                            end = Offset(size.width, 0f),
                            strokeWidth = 1.dp.toPx(),
                        )
                    }
                } else {
                    // The empty Modifier leaves the chain unchanged for every mallType other than
                    // 1.
                    Modifier
                },
            )
            .padding(
                start = AppSpacing.large,
                top = AppSpacing.medium,
                end = AppSpacing.large,
                bottom = AppSpacing.large,
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Only the second text span takes clicks and opens the agreement, while the check itself
        // calls onToggleAgreement.
        AppAgreementRow(
            checked = agreed,
            onToggle = onToggleAgreement,
            parts = listOf(
                AppAgreementText("已阅读并同意 "),
                AppAgreementText("《云加工服务协议》", onClick = onOpenAgreement),
            ),
            modifier = Modifier.testTag("checkout_agreement"),
        )

        Spacer(Modifier.height(AppSpacing.medium))

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // For mallType 1 both texts align by baseline, so the smaller label and the larger
                // amount share one baseline. Other types fall back to the Row's vertical centering
                // and the style's default line height and letter spacing.
                Text(
                    text = "合计:",
                    style = AppTypography.body,
                    color = TextGray,
                    modifier = if (mallType == 1) Modifier.alignByBaseline() else Modifier,
                    lineHeight = if (mallType == 1) AppTypography.body.lineHeight else TextUnit.Unspecified,
                    letterSpacing = if (mallType == 1) AppTypography.letterSpacing else TextUnit.Unspecified,
                )
                Spacer(Modifier.width(AppSpacing.tiny))
                // payTotal is shown exactly as passed, with no formatting. For example, "12.50"
                // becomes "¥ 12.50" for type 0 and "12.50" followed by the unit label otherwise.
                Text(
                    text = if (mallType == 0) "¥ $payTotal" else "$payTotal 贝币",
                    style = AppTypography.keyData,
                    color = PriceRed,
                    fontWeight = if (mallType == 1) FontWeight.Bold else FontWeight.ExtraBold,
                    modifier = if (mallType == 1) Modifier.alignByBaseline() else Modifier,
                    lineHeight = if (mallType == 1) AppTypography.keyData.lineHeight else TextUnit.Unspecified,
                    letterSpacing = if (mallType == 1) AppTypography.letterSpacing else TextUnit.Unspecified,
                )
            }

            // The weighted spacer takes all leftover width, which pushes the 140dp button to the
            // right edge.
            Spacer(Modifier.weight(1f))

            // The button shows its loading state for as long as submitting is true.
            AppSubmitButton(
                text = "立即结算",
                onClick = onSubmit,
                modifier = Modifier.width(140.dp),
                loading = submitting,
            )
        }
    }
}

/*
 * Builds the cost breakdown and payment-method parts of the order-submission screen in Jetpack
 * Compose. MoneyBreakdown reads amounts from the OrderConfirm quote, except the coupon fee and
 * payable total, which come from OrderConfirmState. Rows appear only when their amounts are
 * positive or weight-priced items exist. PaymentSection branches on mallType: for 0 it shows an
 * optional fixed metal card and a CheckoutPaymentSection with integral deduction, otherwise a
 * plain picker. Both composables hold no state; choices go out through callbacks, and the caller
 * passes back payType and the deduction state.
 */

/**
 * Theme colours are read once into file-level values so every row and card in this file shares the
 * same palette.
 */

// --- 白色卡片基础容器 ---
@Composable
private fun WhiteCard(
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(AppSpacing.large),
    content: @Composable () -> Unit
) {
    // Modifier order matters: the caller's modifier comes first, then width, clip and background,
    // and padding last, so the padding sits inside the rounded coloured card. Moving padding
    // before background would leave an uncoloured margin.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(AppShapes.largeCard)
            .background(CardBg)
            .padding(contentPadding)
    ) {
        content()
    }
}

// =============================================
//  费用明细
// =============================================
@Composable
private fun MoneyBreakdown(confirm: OrderConfirm, state: OrderConfirmState) {
    // A non-null coupon fee in state overrides the quote's value; only a null falls back to
    // confirm.couponFee.
    val displayCouponFee = state.couponFee ?: confirm.couponFee
    MoneyRow("商品总价:", "¥ ${confirm.proTotalFee}", amountColor = PriceRed)
    // A string that does not parse counts as 0.0 and hides the row. For example, "5.00" parses to
    // 5.0 and shows "- ¥ 5.00", printed from the original string rather than the double.
    val couponAmount = displayCouponFee.toDoubleOrNull() ?: 0.0
    if (couponAmount > 0) {
        MoneyRow("优惠券抵扣:", "- ¥ $displayCouponFee", amountColor = PriceRed)
    }
    // 总克重 <= 0 时不显示
    val totalWeight = confirm.proTotalWeight.toDoubleOrNull() ?: 0.0
    if (totalWeight > 0) {
        MoneyRow("总克重:", "${confirm.proTotalWeight} g")
    }
    // 有克重商品时才显示工费和附加费
    if (confirm.hasWeightPricedItems) {
        MoneyRow("工费:", "¥ ${confirm.totalLaborCost}", amountColor = PriceRed)
        // A null or blank additional amount is shown as "0.00" so the row never prints an empty
        // price.
        val additionalFee = confirm.totalAdditionalAmount.takeIf { !it.isNullOrBlank() } ?: "0.00"
        MoneyRow("附加费:", "¥ $additionalFee", amountColor = PriceRed)
    }
    // 一口价商品价格
    val totalFixed = confirm.totalFixedPrice.toDoubleOrNull() ?: 0.0
    if (totalFixed > 0) {
        MoneyRow("一口价商品:", "¥ ${confirm.totalFixedPrice}", amountColor = PriceRed)
    }
    // Freight and member-discount rows are always shown, unlike the conditional rows above, and
    // default to "0.00" when null or blank.
    val freightFee = confirm.freightFee?.takeIf { it.isNotBlank() } ?: "0.00"
    MoneyRow("运费:", "¥ $freightFee", amountColor = PriceRed)
    val vipLevelDis = confirm.vipLevelDis?.takeIf { it.isNotBlank() } ?: "0.00"
    MoneyRow("会员折扣:", "- ¥ $vipLevelDis", amountColor = PriceRed)

    HorizontalDivider(
        modifier = Modifier.padding(vertical = AppSpacing.compact),
        thickness = AppBorders.divider,
        color = FooterDivider
    )
    // The payable total comes from displayPayFee(state), not from adding up the rows above, so the
    // rows and the total can come from different sources.
    MoneyRow(
        "应付合计:",
        "¥ ${displayPayFee(state)}",
        labelColor = TextDark,
        amountColor = PriceRed,
        emphasized = true
    )
}

// =============================================
//  支付方式
// =============================================
@Composable
private fun PaymentSection(
    confirm: OrderConfirm,
    paymentPolicies: List<PaymentMethodPolicy>,
    payType: String,
    onSelectPayType: (String) -> Unit,
    integralDeductionState: IntegralDeductionState,
    onIntegralDeductionAction: (IntegralDeductionAction) -> Unit,
    selectionEnabled: Boolean,
    loading: Boolean,
    error: String?
) {
    // Only mallType 0 takes this branch; every other value, including unknown ones, gets the
    // picker below.
    val isJewelry = confirm.mallType == 0
    if (isJewelry) {
        val hasWeightItems = confirm.hasWeightPricedItems
        // 余料支付方式 & 费用支付方式
        if (hasWeightItems) {
            // 余料支付方式 (56dp 高卡片)
            PaymentSectionTitle("余料支付方式")
            Spacer(Modifier.height(AppSpacing.medium))
            // This card only displays the metal payment and has no click handler. Its
            // height(56.dp) works because WhiteCard applies the caller's modifier first, and the
            // default large padding still applies inside.
            WhiteCard(
                modifier = Modifier
                    .height(56.dp)
                    .testTag("submit_order_metal_payment_card")
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        painter = androidx.compose.ui.res.painterResource(id = R.drawable.ic_zx_goldvue),
                        contentDescription = "金融黄金",
                        modifier = Modifier.size(24.dp),
                        tint = androidx.compose.ui.graphics.Color.Unspecified
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(
                        "金融黄金",
                        color = TextDark,
                        fontSize = AppTypography.body.fontSize,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }
            // After this spacer the jewelry branch always shows CheckoutPaymentSection, built from
            // the mapped policies and the balance as text. Its title is "支付方式" only when the order
            // is purely fixed-price.
            Spacer(Modifier.height(AppSpacing.medium))
        }

        // 费用支付方式卡片 (含积分抵扣)
        CheckoutPaymentSection(
            state = CheckoutPaymentState(
                methods = paymentPolicies.map { it.toCheckoutPaymentMethod() },
                selectedKey = payType,
                balanceText = confirm.userBalance.toString(),
                loading = loading,
                error = error,
                selectionEnabled = selectionEnabled
            ),
            onSelect = onSelectPayType,
            title = if (confirm.isPureFixedPrice) "支付方式" else "工费支付方式",
            testTag = "submit_order_fee_payment_card",
            integral = integralDeductionState,
            integralTestTag = "submit_order_integral_card",
            onIntegralAction = onIntegralDeductionAction
        )

    } else {
        // Coin支付方式
        PaymentSectionTitle("贝币支付方式")
        Spacer(Modifier.height(AppSpacing.medium))

        // This branch hands the raw policies straight to PaymentMethodPicker. It passes no
        // loading, error, selectionEnabled or integral-deduction state, so none of these show for
        // non-jewelry orders.
        WhiteCard(modifier = Modifier.testTag("submit_order_fee_payment_card")) {
            paymentSectionBalanceRow(paymentPolicies, confirm, payType, onSelectPayType)
        }
    }
}

/*
 * Builds parts of the payment section on the order submission screen: a section title, a metal
 * payment row and a balance payment row. Each composable is stateless. The caller holds the
 * selected method, passes its key in and gets the newly chosen key back through onSelect. The
 * metal row reads its name and balance from the OrderConfirm, and the balance row shows only when
 * the policy list allows it.
 */

/**
 * Compact mode lowers the minimum height from 22dp to 18dp and removes the bottom padding, so the
 * title sits closer to the content below it.
 */
@Composable
private fun PaymentSectionTitle(title: String, compact: Boolean = false) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = if (compact) 18.dp else 22.dp)
            .padding(start = AppSpacing.tiny, bottom = if (compact) AppSpacing.none else AppSpacing.tiny),
        contentAlignment = Alignment.TopStart
    ) {
        Text(
            title,
            color = TextDark,
            style = AppTypography.sectionTitle,
            fontWeight = FontWeight.Bold,
            letterSpacing = AppTypography.letterSpacing
        )
    }
}

/**
 * Always shows as selected and takes no click handler, so the user cannot switch this row on or
 * off.
 */
@Composable
private fun MetalPayInfoRow(confirm: OrderConfirm) {
    val metal = metalTypeName(confirm.metalType)
    val balance = metalBalance(confirm)
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = 24.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        PaymentIconBadge(Res.drawable.submit_order_gold_payment)
        Spacer(Modifier.width(AppSpacing.small))
        Text("余料支付", color = TextDark, style = AppTypography.body, fontWeight = FontWeight.Medium)
        // The weighted spacer takes up the leftover width, which pushes the balance text and the
        // indicator to the row's right edge.
        Spacer(Modifier.weight(1f))
        // Shows the metal name and its balance in grams, for example "黄金:12.5g" if metalTypeName
        // gives "黄金" and the balance is 12.5.
        Text("可用余料: $metal:${balance}g", color = GoldText, style = AppTypography.hint)
        Spacer(Modifier.width(AppSpacing.small))
        SelectionIndicator(selected = true)
    }
}

@Composable
private fun paymentSectionBalanceRow(
    list: List<PaymentMethodPolicy>,
    confirm: OrderConfirm,
    selectedMethod: String,
    onSelect: (String) -> Unit
) {
    // Shown only when the policy list offers balance payment
    if (list.any { it.code == PaymentMethodCode.BALANCE }) {
        // Selection works on the string key "yue", not on the policy code. The row is selected
        // only when selectedMethod equals "yue", and a click always reports "yue".
        PayMethodRow(
            name = "贝币支付",
            iconRes = Res.drawable.submit_order_bei_coin,
            subtitle = "可用贝币: ${confirm.userIntegral}",
            selected = selectedMethod == "yue",
            isBeiMall = true,
            onClick = { onSelect("yue") }
        )
    }
}

/*
 * Draws one selectable payment-method row: an icon, the method name, an optional subtitle and a
 * round selection indicator kept at the right edge. PayMethodRow builds the row from
 * PaymentIconBadge and SelectionIndicator. The caller owns the selection state: it passes
 * `selected` in and handles taps through `onClick`. The isBeiMall flag switches the row to a
 * compact variant with a bigger icon, a lower minimum height and gold subtitle text.
 */

/**
 * The row holds no state, so the indicator changes only when the caller updates `selected` after
 * `onClick`.
 */
@Composable
private fun PayMethodRow(
    name: String,
    iconRes: DrawableResource,
    subtitle: String,
    selected: Boolean,
    isBeiMall: Boolean = false,
    onClick: () -> Unit
) {
    // The whole row is the tap target. heightIn sets only a minimum, so larger text can still make
    // the row taller.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .noRippleClickable(onClick)
            .heightIn(min = if (isBeiMall) 28.dp else 53.5.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // For example, BeiMall gets a 28dp icon in a row at least 28dp high, while other rows get
        // a 24dp icon in a row at least 53.5dp high.
        PaymentIconBadge(iconRes, size = if (isBeiMall) 28.dp else 24.dp)
        Spacer(Modifier.width(AppSpacing.small))
        // The BeiMall row uses the typography's explicit line height and letter spacing.
        Text(
            name,
            style = AppTypography.body,
            fontWeight = FontWeight.Medium,
            color = TextDark,
            letterSpacing = if (isBeiMall) AppTypography.letterSpacing else TextUnit.Unspecified,
            lineHeight = if (isBeiMall) AppTypography.body.lineHeight else TextUnit.Unspecified
        )
        // This weighted spacer takes all leftover width, which keeps the subtitle and indicator
        // flush right whatever the name's length.
        Spacer(Modifier.weight(1f))
        // A blank subtitle drops both the text and its trailing spacer, so no extra gap appears
        // before the indicator.
        if (subtitle.isNotBlank()) {
            Text(
                subtitle,
                style = AppTypography.hint,
                fontWeight = if (isBeiMall) FontWeight.Medium else FontWeight.Normal,
                color = if (isBeiMall) GoldText else TextWeak,
                letterSpacing = if (isBeiMall) AppTypography.letterSpacing else TextUnit.Unspecified,
                lineHeight = if (isBeiMall) AppTypography.hint.lineHeight else TextUnit.Unspecified
            )
            Spacer(Modifier.width(AppSpacing.small))
        }
        SelectionIndicator(selected)
    }
}

@Composable
private fun PaymentIconBadge(
    resource: DrawableResource,
    size: Dp = 24.dp
) {
    Image(
        painter = painterResource(resource),
        contentDescription = null,
        modifier = Modifier.size(size)
    )
}

@Composable
private fun SelectionIndicator(selected: Boolean) {
    // Clipping before the background makes the gold fill circular. An unselected indicator draws
    // only a border in the same circle shape.
    Box(
        modifier = Modifier
            .size(18.dp)
            .clip(AppShapes.circle)
            .then(
                if (selected) Modifier.background(Gold)
                else Modifier.border(AppBorders.standard, Outline, AppShapes.circle)
            ),
        contentAlignment = Alignment.Center
    ) {
        // The 10dp check mark is drawn only when selected and is centered in the 18dp circle.
        if (selected) {
            Image(
                painter = painterResource(Res.drawable.figma_order_check_vector),
                contentDescription = null,
                modifier = Modifier.size(10.dp)
            )
        }
    }
}


/*
 * Draws two label-and-value rows for the order submission form: a tappable coupon row and a
 * shipping fee row. Each row puts a fixed label on the left and its value on the right through
 * SpaceBetween. Top padding spaces each row from the one above it. The value text sets its own
 * style: the coupon row checks for the placeholder, and the fee row checks the leading character
 * of the final label. Colors come from private aliases at the end of the file.
 */

@Composable
private fun CouponRow(title: String, onClick: () -> Unit) {
    // "请选择" is the placeholder shown while no coupon is chosen.
    val isPlaceholder = title == "请选择"
    Row(modifier = Modifier.fillMaxWidth().noRippleClickable(onClick).padding(top = AppSpacing.large),
        horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        Text(
            "优惠券",
            color = TextDark,
            lineHeight = AppTypography.body.lineHeight,
            style = AppTypography.body,
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                title,
                color = if (isPlaceholder) TextWeak else GoldText,
                fontWeight = if (isPlaceholder) FontWeight.Normal else FontWeight.Bold,
                style = AppTypography.sectionTitle,
            )
            // The chevron appears only while no coupon is chosen, so a chosen title has no arrow
            // after it.
            if (isPlaceholder) {
                Spacer(Modifier.width(AppSpacing.tiny))
                Image(painterResource(Res.drawable.figma_order_chevron_right_vector), null, Modifier.size(16.dp))
            }
        }
    }
}

@Composable
private fun FreightRow(mallType: Int, freightFee: String, bbMallShippingText: String) {
    // Mall type 0 derives the label from the fee; other types use the given shipping text.
    val freightLabel: String = if (mallType == 0) {
        // Text that does not parse gives null, which falls through to the free-shipping label, as
        // a zero or negative fee does.
        val fee = freightFee.toDoubleOrNull()
        when {
            // For a fee of "8.5", the label is "+ ¥ " followed by 8.5 formatted with two decimals.
            fee != null && fee > 0 -> "+ " + ("¥ " + formatFixed(fee, 2))
            else -> "免运费"
        }
    } else {
        bbMallShippingText
    }
    Row(modifier = Modifier.fillMaxWidth().padding(top = AppSpacing.large),
        horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        Text(
            "快递费用",
            color = TextDark,
            lineHeight = AppTypography.body.lineHeight,
            style = AppTypography.body,
        )
        Text(
            freightLabel,
            color = if (freightLabel.startsWith("+")) PriceRed else TextDark,
            fontWeight = FontWeight.SemiBold,
            style = AppTypography.body,
        )
    }
}

/**
 * The theme colors are aliased here under the names the rows use.
 */

/*
 * Draws a tappable address card. The card has a weighted text column and a fixed 20dp chevron
 * image beside it, and an optional ribbon below. The text column shows either a placeholder
 * prompt, or the address detail above a line with the name and phone. The whole card forwards taps
 * to onClick through noRippleClickable. The isBeiMall flag sets both the row's minimum height and
 * the AddressRibbon that is drawn when showLineImage is true. Colours come from the theme aliases
 * declared at the top of the file.
 */

/**
 * This alias is internal rather than private like its neighbours, so other files in the module can
 * refer to it.
 */

/**
 * The output is chosen only by which strings are blank. If both detail and name are blank, only
 * the bold prompt is shown. If detail is "A" and name is blank, "A" is shown and nothing else,
 * with no phone and no tag.
 */
@Composable
private fun AddressCard(
    name: String,
    phone: String,
    detail: String,
    isDefault: Boolean,
    onClick: () -> Unit,
    showLineImage: Boolean,
    isBeiMall: Boolean,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .noRippleClickable(onClick),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The row's minimum height is 73dp when isBeiMall is true and 70dp otherwise. heightIn
        // comes before padding, so that minimum includes the padding. Taller text still grows the
        // row past it.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = if (isBeiMall) 73.dp else 70.dp)
                .padding(
                    start = AppSpacing.large,
                    top = AppSpacing.large,
                    end = AppSpacing.large,
                    bottom = AppSpacing.medium,
                ),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives this column the width left over after the spacer and the chevron.
            // Long text is therefore what gets squeezed, not the icon.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                if (detail.isBlank() && name.isBlank()) {
                    Text(
                        text = "设置收货地址",
                        color = TextDark,
                        style = AppTypography.sectionTitle,
                        fontWeight = FontWeight.Bold,
                    )
                } else {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // If detail is blank but name is not, the prompt still fills this first
                        // line, and the name and phone follow below it. Text is cut to one line
                        // with an ellipsis.
                        Text(
                            text = if (detail.isBlank()) "设置收货地址" else detail,
                            modifier = Modifier.weight(1f),
                            color = TextDark,
                            fontWeight = FontWeight.Bold,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            style = AppTypography.sectionTitle,
                        )
                    }
                    // The whole second line depends only on name. A phone number with a blank name
                    // is never shown, even when it is set.
                    if (!name.isBlank()) {
                        Spacer(Modifier.height(AppSpacing.small))
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The default tag can only appear when name is non-blank, because it
                            // is nested inside that check. Its trailing spacer is added only
                            // together with the tag.
                            if (isDefault) {
                                Box(
                                    modifier = Modifier
                                        .clip(AppShapes.tag)
                                        .background(Gold)
                                        .padding(
                                            horizontal = AppSpacing.compact,
                                            vertical = AppSpacing.micro,
                                        ),
                                    contentAlignment = Alignment.TopStart,
                                ) {
                                    Text(
                                        text = "默认",
                                        color = TextDark,
                                        fontWeight = FontWeight.Bold,
                                        style = AppTypography.assistLabel,
                                    )
                                }
                                Spacer(Modifier.width(AppSpacing.small))
                            }
                            Text(
                                text = name,
                                color = TextGray,
                                lineHeight = AppTypography.hint.lineHeight,
                                style = AppTypography.hint,
                            )
                            // There is a fixed large gap between the name and the phone. This row
                            // has no weights, so both texts keep their natural width.
                            Spacer(Modifier.width(AppSpacing.large))
                            Text(
                                text = phone,
                                color = TextGray,
                                lineHeight = AppTypography.hint.lineHeight,
                                style = AppTypography.hint,
                            )
                        }
                    }
                }
            }

            Spacer(Modifier.width(AppSpacing.medium))
            // A null contentDescription keeps the chevron out of accessibility announcements. Its
            // fixed 20dp size does not change with the content.
            Image(
                painter = painterResource(Res.drawable.figma_order_chevron_right_vector),
                contentDescription = null,
                modifier = Modifier.size(20.dp),
            )
        }
        // The ribbon is placed outside the padded Row, so none of the row's start, end or bottom
        // padding applies to it.
        if (showLineImage) {
            AddressRibbon(
                isBeiMall = isBeiMall
            )
        }
    }
}

/*
 * Draws the submit-order screen's decorative address ribbon and lays out its list of products.
 * AddressRibbon paints repeating blue and red stripe pairs on a 3dp-high canvas, with stripe width
 * and spacing chosen by isBeiMall. SubmitOrderProductList stacks one ProductRow per product with
 * medium spacing and gives each row a test tag built from its index. The two composables share no
 * state.
 */

@Composable
private fun AddressRibbon(isBeiMall: Boolean) {
    Canvas(
        modifier =
            Modifier
                .fillMaxWidth()
                .height(3.dp)
                .testTag("submit_order_address_ribbon"),
    ) {
        // Alternating blue and red stripes across the full width
        val topStripeWidth = if (isBeiMall) 31.5.dp.toPx() else 28.5.dp.toPx()
        // Either way, one blue-gap-red-gap cycle spans 93dp: 28.5+18+28.5+18, or 31.5+12+31.5+18
        // when isBeiMall. Only the stripe width and the first gap change.
        val topStripeGap = if (isBeiMall) 12.dp.toPx() else 18.dp.toPx()
        val bottomStripeWidth = topStripeWidth
        val bottomStripeGap = 18.dp.toPx()
        var x = 0f
        while (x < size.width) {
            val topWidth = min(topStripeWidth, size.width - x)
            if (topWidth > 0f) {
                drawRect(
                    color = Color(0xFF2F80ED),
                    topLeft = Offset(x, 0f),
                    size = androidx.compose.ui.geometry.Size(topWidth, size.height),
                )
            }
            // The red stripe is placed using the full blue width, not the clipped one, so it stays
            // on the repeating grid.
            val bottomX = x + topStripeWidth + topStripeGap
            // min trims a stripe at the right edge. A negative remainder means the red stripe
            // would start past the edge, so its drawRect is skipped.
            val bottomWidth = min(bottomStripeWidth, size.width - bottomX)
            if (bottomWidth > 0f) {
                drawRect(
                    color = Color(0xFFEB5757),
                    topLeft = Offset(bottomX, 0f),
                    size = androidx.compose.ui.geometry.Size(bottomWidth, size.height),
                )
            }
            // Each pass advances one whole 93dp cycle, so the loop always ends.
            x = bottomX + bottomStripeWidth + bottomStripeGap
        }
    }
}

@Composable
fun SubmitOrderProductList(
    products: List<SubmitOrderProductUi>,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.medium),
    ) {
        // ProductRow gets its arguments by position, so they must keep ProductRow's parameter
        // order.
        products.forEachIndexed { index, product ->
            ProductRow(
                Modifier.testTag("submit_order_product_$index"),
                product.image,
                product.name,
                product.spec,
                product.price,
                product.quantity,
                product.isIntegral,
            )
        }
    }
}

/*
 * Lays out one order item on the order submission screen: a square thumbnail on the left and a
 * two-line text block that fills the remaining width. The isIntegral flag switches the whole block
 * between two styles. When it is true, the name may wrap to two lines, the typography line height
 * and letter spacing apply, and the price is a dark bold amount followed by a fixed unit label.
 * When it is false, the name stays on one line, the style defaults apply, and the price is shown
 * in red.
 */

/**
 * File-level aliases that name theme colours by their role, so a change in AppColors restyles
 * every row here.
 */

/**
 * Product row that shows an image, name, spec, price and quantity of an item.
 */
@Composable
private fun ProductRow(
    modifier: Modifier = Modifier,
    image: String,
    name: String,
    spec: String,
    price: String,
    qty: Int,
    isIntegral: Boolean,
) {
    // The 76.dp minimum height matches the thumbnail size, so a short text block never makes the
    // row shorter than its image.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 76.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // A null contentDescription makes accessibility services skip the image. The light grey
        // background shows while the image loads or when it fails, and Crop fills the square
        // without distorting it.
        AsyncImage(
            model = image,
            contentDescription = null,
            modifier = Modifier
                .size(76.dp)
                .clip(AppShapes.image)
                .background(Color(0xFFF4F4F4)),
            contentScale = ContentScale.Crop,
        )
        Spacer(Modifier.width(AppSpacing.medium))
        // weight(1f) gives this column all the width left after the image and the spacer.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                // weight(1f) makes the name measure after the price beside it, so the price keeps
                // its full width and a long name is ellipsized instead. Where TextUnit.Unspecified
                // is passed, Text falls back to the style's own value.
                Text(
                    name,
                    style = AppTypography.body,
                    color = TextDark,
                    fontWeight = FontWeight.Medium,
                    lineHeight = if (isIntegral) AppTypography.body.lineHeight else TextUnit.Unspecified,
                    letterSpacing = if (isIntegral) AppTypography.letterSpacing else TextUnit.Unspecified,
                    maxLines = if (isIntegral) 2 else 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                Spacer(Modifier.width(AppSpacing.small))
                // Integral items show the amount with a fixed unit label beside it. Other items
                // show only the price string, in PriceRed.
                if (isIntegral) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            price,
                            style = AppTypography.inlineAmount,
                            color = TextDark,
                            fontWeight = FontWeight.Bold,
                            letterSpacing = AppTypography.letterSpacing,
                        )
                        Spacer(Modifier.width(AppSpacing.tiny))
                        Text(
                            "贝币",
                            style = AppTypography.hint,
                            color = TextGray,
                            fontWeight = FontWeight.Medium,
                            letterSpacing = AppTypography.letterSpacing,
                        )
                    }
                } else {
                    Text(
                        price,
                        style = AppTypography.body,
                        color = PriceRed,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
            Spacer(Modifier.height(AppSpacing.compact))
            // Second line: SpaceBetween puts the spec at the left edge and the quantity at the
            // right edge.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                // The spec has no line limit, so it can wrap over several lines.
                Text(
                    spec,
                    style = AppTypography.hint,
                    color = TextGray,
                    lineHeight = if (isIntegral) AppTypography.hint.lineHeight else TextUnit.Unspecified,
                    letterSpacing = if (isIntegral) AppTypography.letterSpacing else TextUnit.Unspecified,
                )
                // The quantity is shown exactly as passed, so qty 3 renders as "x 3", and zero or
                // a negative value is printed unchanged.
                Text(
                    "x $qty",
                    style = AppTypography.hint,
                    color = TextWeak,
                    lineHeight = if (isIntegral) AppTypography.hint.lineHeight else TextUnit.Unspecified,
                    letterSpacing = if (isIntegral) AppTypography.letterSpacing else TextUnit.Unspecified,
                )
            }
        }
    }
}

/*
 * Lays out and formats the money figures on an order-submission screen: a two-column label/amount
 * row, price and balance strings, and the metal name and balance chosen by an order's metal type
 * code. Price strings go through formatBeiCoinAmount, which hands back the raw input whenever it
 * cannot produce two decimals. metalTypeName and metalBalance branch on the same codes, so a shown
 * name always matches its balance. The ripple-free click modifier must be applied during
 * composition because it remembers its interaction source.
 */

@Composable
private fun MoneyRow(
    label: String,
    amount: String,
    labelColor: Color = TextGray,
    amountColor: Color = TextDark,
    emphasized: Boolean = false,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = if (emphasized) 20.dp else 28.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            color = labelColor,
            style = AppTypography.body,
            fontWeight = if (emphasized) FontWeight.Medium else FontWeight.Normal,
        )
        Text(
            text = amount,
            color = amountColor,
            style = AppTypography.body,
            fontWeight = if (emphasized) FontWeight.Bold else FontWeight.Medium,
        )
    }
}

// Mall type 0 prices in yuan; other malls show the bare amount.
private fun formatProductPrice(mallType: Int, price: String): String {
    // Formatting runs before the mall check so both branches get two decimals; for example "12.5"
    // with mallType 0 becomes "¥ 12.50".
    val bei = formatBeiCoinAmount(price)
    if (mallType == 0) {
        return "¥ $bei"
    }
    return bei
}

/** 贝金金额：保留两位小数，无法解析时原样返回 */
fun formatBeiCoinAmount(amount: String): String {
    // Non-numeric input such as "abc" comes back unchanged.
    val v = amount.toDoubleOrNull() ?: return amount
    return formatFixed(v, 2)
}

private fun metalTypeName(type: Int): String = when (type) {
    2 -> "铂金"
    3 -> "白银"
    else -> "黄金"
}

/**
 * Any code other than 2 or 3 selects auBalance, matching the default branch of metalTypeName.
 */
private fun metalBalance(confirm: OrderConfirm): String = when (confirm.metalType) {
    2 -> confirm.ptBalance
    3 -> confirm.agBalance
    else -> confirm.auBalance
}

@Composable
private fun Modifier.noRippleClickable(onClick: () -> Unit): Modifier =
    clickable(
        interactionSource = remember { MutableInteractionSource() },
        indication = null,
        onClick = onClick,
    )

/**
 * Read once from the theme when the file is first used, and painted behind the whole screen by the
 * outer Box.
 */

// Order submission screen built from plain display values: top bar, scrollable
// order content and footer.
@Suppress("UNUSED_PARAMETER")
@Composable
fun SubmitOrderScreen(
    onBack: () -> Unit = {},
    productName: String = "",
    productImage: String = "",
    spec: String = "属性：默认",
    unitPrice: String = "¥ 0.05",
    quantity: Int = 1,
    addressName: String = "",
    addressPhone: String = "",
    addressDetail: String = "",
    isDefaultAddress: Boolean = true,
    freightFee: String = "0",
    totalPrice: String = "15.05",
    totalWeight: String = "3.00",
    laborCost: String = "0.03",
    additionalFee: String = "0.02",
    shippingFee: String = "0",
    payTotal: String = "15.05",
    metalType: Int = 1,
    metalBalanceText: String = "8.000",
    userBalance: String = "0.00",
    onSubmit: () -> Unit = {},
    onSelectCoupon: () -> Unit = {},
    onSelectAddress: () -> Unit = {},
    initialScrollOffsetPx: Int = 0,
) {
    // Arguments are positional, so their order must match the OrderConfirm constructor exactly.
    // Only the address, item and price fields come from the parameters; the rest are fixed
    // literals. The same quantity and totalWeight fill both the single item and the order totals.
    // The unit price keeps only the number: "¥ 0.05" becomes "0.05", and a value without the "¥ "
    // prefix is only trimmed.
    val confirm = OrderConfirm(
        "",
        0,
        1L,
        addressName,
        addressPhone,
        addressDetail,
        isDefaultAddress,
        listOf(
            OrderConfirmItem(
                productId = 0L,
                attrValueId = 0L,
                name = productName,
                image = productImage,
                // Strip the attribute label prefix (ASCII or full-width colon) from the spec text
                sku = spec.removePrefix("属性: ").removePrefix("属性："),
                price = unitPrice.removePrefix("¥ ").trim(),
                quantity = quantity,
                weight = totalWeight,
                metalType = metalType
            )
        ),
        quantity,
        totalPrice,
        totalWeight,
        laborCost,
        additionalFee,
        "0.00",
        shippingFee,
        "0.00",
        "1.86",
        payTotal,
        userBalance,
        0,
        null,
        metalBalanceText,
        "0.000",
        "0.000",
        metalType,
        true,
        true,
        false,
        true
    )
    // A fixed list of four payment policies that ignores the inputs and is handed to the state
    // below. The fixed sort values 1 to 4 follow the list order.
    val payOptions = listOf(
        PaymentMethodPolicy(PaymentMethodCode.BALANCE, "余额支付", PaymentMethodAvailability.AVAILABLE, true, false, 1, null, null),
        PaymentMethodPolicy(PaymentMethodCode.ALIPAY_DIRECT, "支付宝直付", PaymentMethodAvailability.AVAILABLE, true, false, 2, null, null),
        PaymentMethodPolicy(PaymentMethodCode.YIKE_WECHAT, "微信在线支付", PaymentMethodAvailability.AVAILABLE, true, false, 3, "0", null),
        PaymentMethodPolicy(PaymentMethodCode.YIKE_ALIPAY, "支付宝在线支付", PaymentMethodAvailability.AVAILABLE, true, true, 4, "0", null)
    )
    // The state wraps the same confirm object, so the content sees matching values both ways. The
    // integral preview's last argument is payTotal, so the deduction preview shows the same
    // payable string as the footer. All other integral numbers are fixed literals.
    val state = OrderConfirmState(
        confirm = confirm,
        loading = false,
        payType = "yue",
        integral = IntegralDeductionState(
            config = IntegralDeductionConfig(true, true, 1, 18907, 0.01),
            preview = IntegralDeductionPreview(true, 91744, 18907, "0.00", payTotal),
            availableIntegral = 18907,
            canUse = true
        ),
        paymentMethods = payOptions
    )


// Fills the whole screen so the page background shows behind any area the content does not cover.
Box(
        modifier = Modifier
            .fillMaxSize()
            .background(PageBg),
        contentAlignment = Alignment.TopStart
    ) {
        // Stacks the top bar, the scrolling region and the footer from top to bottom.
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The string returned by AppRoutes.submitOrder() is the bar's page path.
            OrderConfirmTopBar(
                pagePath = AppRoutes.submitOrder(),
                onBack = onBack
            )

            // weight(1f) gives this region all the height left between the bar and the footer,
            // which keeps the footer pinned at the bottom. A negative initial offset is clamped to
            // zero, so -40 starts at the top. rememberScrollState uses the offset only when the
            // state is first created.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState(initialScrollOffsetPx.coerceAtLeast(0)))
            ) {
                // Only the address and coupon callbacks are wired. The last three handlers are
                // empty, so those actions do nothing on this screen.
                OrderConfirmContent(
                    confirm,
                    state,
                    onSelectAddress,
                    onSelectCoupon,
                    { },
                    { },
                    { },
                )
                // Leaves a medium gap after the content so the end of the scroll area is not flush
                // against the footer.
                Spacer(modifier = Modifier.height(AppSpacing.medium))
            }

            // The footer repeats payTotal, the same string given to the confirm and the integral
            // preview. Only the last callback, onSubmit, does anything.
            OrderConfirmFooter(0, payTotal, true, false, {}, {}, onSubmit)
        }
    }
}

/*
 * Two small helpers read the current order-confirm state and replace a text state's value.
 */

private fun orderConfirmStateOf(state: State<OrderConfirmState>): OrderConfirmState = state.value

/**
 * The new text fully replaces the old value, and Compose readers of this state recompose.
 */
internal fun setOrderConfirmScreenText(state: MutableState<String>, text: String) {
    state.value = text
}

/**
 * The sheets over order confirmation: the coupon picker or the pay-password sheet, whichever
 * activeSheet names, and the insufficient-balance dialog that offers a recharge.
 */
@Composable
internal fun OrderConfirmBottomSheets(
    activeSheet: OrderConfirmSheet?,
    couponOptions: List<Coupon>,
    couponLoading: Boolean,
    couponLoadError: String?,
    selectedCouponId: Long?,
    payPasswordVerifying: Boolean,
    showInsufficientBalance: Boolean,
    onCloseSheet: () -> Unit,
    onCouponSelected: (Coupon?) -> Unit,
    onRetryCoupons: () -> Unit,
    onPayPasswordSubmitted: (String) -> Unit,
    onDismissInsufficientBalance: () -> Unit,
    onGoRecharge: () -> Unit,
) {
    when (activeSheet) {
        OrderConfirmSheet.Coupon -> OrderCouponPickerSheet(
            coupons = couponOptions,
            loading = couponLoading,
            errorMessage = couponLoadError,
            selectedCouponId = selectedCouponId,
            onDismiss = onCloseSheet,
            onSelect = onCouponSelected,
            onRetry = onRetryCoupons,
        )
        OrderConfirmSheet.PayPassword -> OrderPayPasswordSheet(
            verifying = payPasswordVerifying,
            onDismiss = onCloseSheet,
            onSubmit = onPayPasswordSubmitted,
        )
        null -> Unit
    }
    if (showInsufficientBalance) {
        AppConfirmDialog(
            title = "余额不足",
            message = "账户余额不足以支付本订单，是否前往充值？",
            confirmText = "去充值",
            onConfirm = onGoRecharge,
            onDismissRequest = onDismissInsufficientBalance,
        )
    }
}
