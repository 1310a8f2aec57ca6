/*
 * Shows the pickup flow as one screen. It collects the view model's state and shows either the
 * list page or the checkout page. Over that page it can show the pay-password sheet, the fee
 * confirmation dialog, the low-balance dialog and a short toast. One-off effects from the view
 * model start Alipay or Yike cashier payments, and each outcome is sent back to the view model as
 * an event. The toast text and the low-balance flag are kept in this composable, not in the view
 * model's state.
 */
package com.garderex.userapp.feature.wallet

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garderex.userapp.core.money.Money
import com.garderex.userapp.core.platform.AlipayPayment
import com.garderex.userapp.core.platform.YikeCashierLauncher
import com.garderex.userapp.core.ui.AppAgreementRow
import com.garderex.userapp.core.ui.AppAgreementText
import com.garderex.userapp.core.ui.AppChip
import com.garderex.userapp.core.ui.AppChipTone
import com.garderex.userapp.core.ui.AppConfirmDialog
import com.garderex.userapp.core.ui.AppDialog
import com.garderex.userapp.core.ui.AppSubmitAction
import com.garderex.userapp.core.ui.AppSubmitActions
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.domain.model.Address
import com.garderex.userapp.domain.model.MaterialReservation
import com.garderex.userapp.domain.model.PaymentMethodCode
import com.garderex.userapp.feature.order.OrderPayPasswordSheet
import com.garderex.userapp.feature.payment.CheckoutPaymentSection
import com.garderex.userapp.feature.payment.CheckoutPaymentState
import com.garderex.userapp.feature.payment.toCheckoutPaymentMethod
import kotlinx.coroutines.delay
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.address_line
import userapp.shared.generated.resources.figma_order_truck_vector
import userapp.shared.generated.resources.home_tips
import userapp.shared.generated.resources.pickup_sf_air
import userapp.shared.generated.resources.pickup_sf_collect
import userapp.shared.generated.resources.pickup_sf_land
import userapp.shared.generated.resources.shop_gold
import userapp.shared.generated.resources.shop_select
import userapp.shared.generated.resources.shop_select_active

private val PickupCheckoutBackground = Color(0xFFF9F7F0)
private val PickupThemeGold = AppColors.themePrimary
private val PickupDivider = Color(0xFFF5F5F5)
private val PickupTipBackground = Color(0xFFFFF4CC)
private val PickupBackButton = Color(0xFFFFFAED)

@Composable
fun PickupCheckoutScreen(
    viewModel: PickupCheckoutViewModel,
    alipayPayment: AlipayPayment,
    onBack: () -> Unit,
    onNavigateRecharge: () -> Unit = {},
    yikeCashierLauncher: YikeCashierLauncher = YikeCashierLauncher(),
) {
    // Collection follows the lifecycle, so state updates stop while the screen is below STARTED.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val clipboard = LocalClipboardManager.current
    // A non-null value shows the toast. The timed effect below clears it after 1800 ms.
    val messageState = remember { mutableStateOf<String?>(null) }
    var message by messageState
    // Only the ShowBalanceInsufficient effect sets this flag, and only the dialog's own callbacks
    // clear it.
    val balanceInsufficientState = remember { mutableStateOf(false) }
    var showBalanceInsufficient by balanceInsufficientState

    // Handles one-off effects emitted by the view model.
    LaunchedEffect(viewModel) {
        // Keyed on the view model, so collection restarts only when a different instance is passed
        // in. Effects are handled one at a time, so a later effect waits until the current payment
        // call returns.
        viewModel.effect.collect(PickupCheckoutEffectCollector(viewModel, alipayPayment, yikeCashierLauncher, messageState, balanceInsufficientState))
    }
    // Keyed on the message value, so a new string restarts the timer. Copying twice within 1.8 s
    // sets the same text, so the key does not change and the toast still closes 1800 ms after the
    // first copy.
    LaunchedEffect(message) {
        if (message != null) {
            delay(1800)
            message = null
        }
    }

    Box(Modifier.fillMaxSize().background(wPageBg)) {
        // The page in state decides which content is shown. Both pages get the same state object.
        when (state.page) {
            PickupPage.LIST -> {
                MetalExchangeListScreen(
                    state = state,
                    onBack = onBack,
                    onSelectTab = { viewModel.sendEvent(PickupCheckoutEvent.SelectListTab(it)) },
                    onRefresh = { viewModel.sendEvent(PickupCheckoutEvent.Refresh) },
                    onLoadMoreReservations = { viewModel.sendEvent(PickupCheckoutEvent.LoadMoreReservations) },
                    onLoadMoreOrders = { viewModel.sendEvent(PickupCheckoutEvent.LoadMoreOrders) },
                    onCheckoutReservation = { viewModel.sendEvent(PickupCheckoutEvent.OpenCheckout(it, PickupCheckoutSource.RESERVATION)) },
                    onCheckoutOrder = { viewModel.sendEvent(PickupCheckoutEvent.OpenCheckout(it, PickupCheckoutSource.ORDER)) },
                    onCopyExpressNo = { clipboard.setText(AnnotatedString(it)); message = "复制成功" },
                    onCancelReservation = { viewModel.sendEvent(PickupCheckoutEvent.CancelReservation(it)) },
                    onCancelOrder = { viewModel.sendEvent(PickupCheckoutEvent.CancelOrder(it)) },
                    onOpenPickupInfo = { viewModel.sendEvent(PickupCheckoutEvent.OpenPickupInfo(it)) },
                    onClosePickupInfo = { viewModel.sendEvent(PickupCheckoutEvent.ClosePickupInfo) },
                )
            }
            // Back from checkout sends BackToList, so the user stays on this screen instead of
            // leaving through onBack.
            PickupPage.CHECKOUT -> {
                PickupOrderCheckout(
                    state = state,
                    onBack = { viewModel.sendEvent(PickupCheckoutEvent.BackToList) },
                    onEvent = viewModel::sendEvent,
                )
            }
        }

        // The overlays come after the page content in the Box, so they draw above it.
        if (state.showPayPassword) {
            OrderPayPasswordSheet(
                verifying = state.payPasswordVerifying,
                onDismiss = { viewModel.sendEvent(PickupCheckoutEvent.DismissPayPassword) },
                onSubmit = { viewModel.sendEvent(PickupCheckoutEvent.PayPasswordSubmitted(it)) },
            )
        }

        // 确认预约工费
        if (state.showFeeConfirmation) {
            // The body shows the current processing fee. Both dismiss and cancel send the same
            // event, so only the confirm button sends ConfirmLegacyFee.
            AppConfirmDialog(
                title = "确认预约工费",
                message = "此预约尚未锁定工费，当前工费为${state.processingFee.formatYuan()}元。确认后按此报价提货，后续调价不影响本预约。",
                confirmText = "确认工费",
                dismissText = "取消",
                onConfirm = { viewModel.sendEvent(PickupCheckoutEvent.ConfirmLegacyFee) },
                onDismissRequest = { viewModel.sendEvent(PickupCheckoutEvent.DismissFeeConfirmation) },
            )
        }

        if (showBalanceInsufficient) {
            // On confirm, the flag is cleared before navigating to recharge, so the dialog is
            // already closed when the user comes back.
            AppConfirmDialog(
                title = "余额不足",
                message = "当前余额不足，请充值后再支付",
                confirmText = "去充值",
                dismissText = "取消",
                onConfirm = {
                    showBalanceInsufficient = false
                    onNavigateRecharge()
                },
                onDismissRequest = { showBalanceInsufficient = false },
            )
        }

        // The toast is the last child of the Box and is centred on top of the page.
        message?.let { WalletToast(it, Modifier.align(Alignment.Center)) }
    }
}

/*
 * Renders the pickup order checkout page from a PickupCheckoutState and reports each user action
 * as a PickupCheckoutEvent through onEvent. The one exception is the address picker's visibility,
 * which is kept locally. While loading, or while no reservation is selected, only a spinner shows.
 * Otherwise a scrolling list of sections sits above a fixed footer, and the address dialog and
 * agreement sheet are drawn after the column so they overlay it.
 */
@Composable
private fun PickupOrderCheckout(state: PickupCheckoutState, onBack: () -> Unit, onEvent: (PickupCheckoutEvent) -> Unit) {
    val reservation = state.selectedReservation
    // Set by the item section's address picker and cleared on dismiss or selection; remember keeps
    // it across recompositions only.
    val showAddressState = remember { mutableStateOf(false) }
    var showAddress by showAddressState
    Column(Modifier.fillMaxSize().background(PickupCheckoutBackground).imePadding(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        WalletPageTopBar("提货确认下单", "metal_exchange", onBack)
        // A missing reservation is handled like loading, so every section below receives a
        // non-null reservation.
        if (state.loading || reservation == null) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = wGold) }
        } else {
            // weight(1f) gives the list only the height left after the top bar and footer, keeping
            // the footer pinned at the bottom.
            LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(AppSpacing.pageHorizontal, AppSpacing.pageVertical), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                item { checkoutFulfillmentItem(state, reservation, onEvent, showAddressState) }
                // The delivery section appears only when deliveryType equals 1; every other value
                // omits it.
                if (state.deliveryType == 1) { item { courierItem(state, onEvent) } }
                item { checkoutFeeItem(state, reservation, onEvent) }
                item {
                    // Methods are keyed by their code's enum name, no selection becomes an empty
                    // key, and the section is disabled while a submit is in progress.
                    val paymentState = CheckoutPaymentState(
                        state.paymentMethods.map { it.toCheckoutPaymentMethod(it.code.name) },
                        state.selectedPaymentMethod?.name ?: "",
                        state.cashBalanceYuan,
                        loading = state.paymentPolicyLoading,
                        error = state.paymentPolicyError,
                        selectionEnabled = !state.submitting
                    )
                    // Integral deduction is hidden while checkout dependencies failed to load
                    val integral = if (state.checkoutDependenciesError == null) state.integral else null
                    CheckoutPaymentSection(
                        state = paymentState,
                        onSelect = { key ->
                            state.paymentMethods.firstOrNull { it.code.name == key }?.let { onEvent(PickupCheckoutEvent.SelectPayment(it.code)) }
                        },
                        testTag = "pickup_payment_card",
                        onRetry = { onEvent(PickupCheckoutEvent.RetryCheckoutDependencies) },
                        integral = integral,
                        integralTestTag = "pickup_integral_card",
                        onIntegralAction = { onEvent(PickupCheckoutEvent.Integral(it)) }
                    )
                }
                item { checkoutTipsItem(state, reservation) }
            }
            PickupCheckoutFooter(state, onBack, { onEvent(PickupCheckoutEvent.ToggleAgreement) }, { onEvent(PickupCheckoutEvent.OpenAgreement) }, { onEvent(PickupCheckoutEvent.Submit) })
        }
    }
    // Choosing an address emits the event and closes the dialog in one step.
    if (showAddress) { PickupAddressDialog(state.addresses, state.selectedAddressId, { showAddress = false }, { onEvent(PickupCheckoutEvent.SelectAddress(it)); showAddress = false }) }
    // Unlike the address dialog, this sheet's visibility lives in the state, so confirming or
    // closing it only sends events.
    if (state.showAgreement) { AgreementSheet("反诈安全协议", state.agreementContent, onConfirm = { onEvent(PickupCheckoutEvent.ConfirmAgreement) }, onDismiss = { onEvent(PickupCheckoutEvent.CloseAgreement) }) }
}

/*
 * Renders the fulfilment card of the pickup checkout as one rounded card made of a two-tab switch,
 * the section for the chosen mode, and a footer with the reserved metal's name and weight. The
 * card holds no state of its own. It reads deliveryType from PickupCheckoutState and reports tab
 * taps, address taps and name or phone edits through callbacks, so it changes only when the caller
 * passes back updated state.
 */
// Card for choosing express delivery or store pickup, followed by the
// address or store section and the reserved metal with its weight.
@Composable
private fun FulfillmentCard(
    state: PickupCheckoutState,
    reservationWeight: String,
    metalName: String,
    onSelectDelivery: (Int) -> Unit,
    onSelectAddress: () -> Unit,
    onNameChanged: (String) -> Unit,
    onPhoneChanged: (String) -> Unit,
) {
    // The clip comes before the background so the fill follows the card shape instead of a plain
    // rectangle.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(AppShapes.card)
            .background(wCardBg),
    ) {
        // Equal weights give each tab half the row, and heightIn keeps the row at least 50dp tall.
        Row(modifier = Modifier.fillMaxWidth().heightIn(min = 50.dp)) {
            // A tab is selected when deliveryType equals its own code (1 here, 2 below), and
            // tapping it passes that same code to onSelectDelivery.
            DeliveryTab("快递配送", state.deliveryType == 1, { onSelectDelivery(1) }, Modifier.weight(1f))
            DeliveryTab("门店自提", state.deliveryType == 2, { onSelectDelivery(2) }, Modifier.weight(1f).testTag("pickup_delivery_self"))
        }
        HorizontalDivider(color = PickupDivider)

        // Only code 1 shows the address section, and any other value falls through to the store
        // fields.
        if (state.deliveryType == 1) {
            PickupAddressContent(state = state, onClick = onSelectAddress)
        } else {
            PickupStoreContent(state = state, onNameChanged = onNameChanged, onPhoneChanged = onPhoneChanged)
        }
        HorizontalDivider(color = PickupDivider)

        Row(
            modifier = Modifier.fillMaxWidth().heightIn(min = 50.dp).padding(horizontal = AppSpacing.small),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Image(painter = painterResource(Res.drawable.shop_gold), contentDescription = null, modifier = Modifier.size(24.dp))
            Spacer(Modifier.width(AppSpacing.small))
            // The weight lets the name fill the leftover width, which pushes the weight tag to the
            // row's end.
            Text(metalName, modifier = Modifier.weight(1f), color = wTextDark, fontWeight = FontWeight.Bold, style = AppTypography.sectionTitle)
            // The unit is appended after formatting, so if formatPickupWeight returns "12.5", the
            // tag reads "12.5g".
            Text(
                formatPickupWeight(reservationWeight) + "g",
                modifier = Modifier.clip(AppShapes.tag).background(Color(0x14C58003)).padding(horizontal = AppSpacing.tiny, vertical = AppSpacing.micro),
                color = AppColors.textGold,
                style = AppTypography.body,
            )
        }
    }
}

/*
 * Draws one tab of a delivery-mode tab row: a text label over a short pill underline, both
 * restyled from the selected flag. The caller keeps the selection state and changes it through
 * onClick.
 */
@Composable
private fun DeliveryTab(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The caller's modifier is extended, so the click handling and top padding come after any
    // width or weight the row sets.
    Column(
        modifier = modifier.noRippleClickable(onClick).padding(top = AppSpacing.medium),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            label,
            color = if (selected) WTextDark else WTextGray,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
            style = if (selected) AppTypography.sectionTitle else AppTypography.body
        )
        // The gap and the 20 by 3 dp bar are laid out for every tab, so the underline's space does
        // not appear or vanish when the selection moves.
        Spacer(Modifier.height(AppSpacing.small))
        // Underline indicator, only visible when the tab is selected
        Box(
            modifier = Modifier
                .width(20.dp)
                .height(3.dp)
                .clip(AppShapes.pill)
                .background(if (selected) PickupThemeGold else Color.Transparent)
        )
    }
}

/*
 * Renders the delivery-address card on the pickup checkout screen. It finds the selected entry in
 * the state's address list and shows either a placeholder prompt or that address's details, with
 * an optional default tag, the address text, and the recipient and phone. A thin decorative line
 * sits along the bottom. Tapping anywhere on the card calls the supplied onClick.
 */
@Composable
private fun PickupAddressContent(state: PickupCheckoutState, onClick: () -> Unit) {
    // The address whose id matches the current selection, if any
    val selectedAddress = state.addresses.firstOrNull { it.id == state.selectedAddressId }
    // The Box lets the bottom line be aligned independently of the content. The 96dp minimum
    // height keeps the card from collapsing when only the one-line placeholder is shown. Because
    // padding comes after the click modifier, the padded margin is also tappable.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 96.dp)
            .noRippleClickable(onClick)
            .padding(horizontal = AppSpacing.small, vertical = AppSpacing.medium)
    ) {
        // This is null either when the list is empty or when selectedAddressId matches no entry.
        // The two cases get different wording and colours: red asks the user to add an address,
        // and gray asks them to pick one.
        if (selectedAddress == null) {
            Text(
                text = if (state.addresses.isEmpty()) "暂无可用地址，请先在地址管理中添加" else "请选择收货地址",
                modifier = Modifier.align(Alignment.CenterStart),
                color = if (state.addresses.isEmpty()) WRedTip else WTextGray,
                style = AppTypography.body
            )
        } else {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    // The tag and its trailing gap appear only for a default address, so otherwise
                    // the text starts at the left edge.
                    if (selectedAddress.isDefault) {
                        Text(
                            text = "默认",
                            modifier = Modifier
                                .clip(AppShapes.tag)
                                .background(PickupThemeGold)
                                .padding(horizontal = AppSpacing.tiny, vertical = AppSpacing.micro),
                            color = WTextDark,
                            style = AppTypography.hint
                        )
                        Spacer(modifier = Modifier.width(AppSpacing.tiny))
                    }
                    // weight(1f) gives the address whatever width remains after the tag. Long text
                    // wraps to at most two lines and then ends in an ellipsis instead of pushing
                    // the tag out.
                    Text(
                        text = pickupAddressText(selectedAddress),
                        modifier = Modifier.weight(1f),
                        color = WTextDark,
                        style = AppTypography.sectionTitle,
                        fontWeight = FontWeight.Bold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2
                    )
                }
                Spacer(modifier = Modifier.height(AppSpacing.medium))
                Text(
                    text = "${selectedAddress.recipient}   ${selectedAddress.phone}",
                    color = WTextGray,
                    style = AppTypography.body
                )
                // Extra bottom space so the text keeps clear of the 2dp line drawn at the bottom
                // of the Box.
                Spacer(modifier = Modifier.height(AppSpacing.small))
            }
        }
        // FillBounds stretches the image to the full width at a 2dp height, ignoring its aspect
        // ratio. It is declared last, so it draws above the content.
        Image(
            painter = painterResource(Res.drawable.address_line),
            contentDescription = null,
            modifier = Modifier
                .fillMaxWidth()
                .height(2.dp)
                .align(Alignment.BottomCenter),
            contentScale = ContentScale.FillBounds
        )
    }
}

/*
 * Draws parts of the pickup checkout form: a hint overlay for a text field and a card listing
 * courier choices from PickupCheckoutState. The card turns the loaded shipping options into
 * (express type, name) pairs and shows at most one status line. It then draws one CourierRow per
 * option, handing onSelect to each row, and tapping the error text calls onRetry.
 */
// Decoration content of the pickup text field: shows the hint while the text is empty.
@Composable
private fun pickupTextFieldContent(
    innerText: String,
    hint: String,
    inner: @Composable () -> Unit,
) {
    Box(contentAlignment = Alignment.CenterStart) {
        // Box stacks its children in order, so the hint is drawn first and the inner field sits
        // above it.
        if (innerText.isEmpty()) Text(hint, color = wTextHint, style = AppTypography.body)
        inner()
    }
}

@Composable
private fun CourierCard(
    state: PickupCheckoutState,
    onSelect: (Int) -> Unit,
    onRetry: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(AppShapes.card)
            .background(wCardBg)
            .padding(horizontal = AppSpacing.medium),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Falls back to the default courier list when no shipping options were loaded.
        val options: List<Pair<Int, String>> = state.shippingOptions
            ?.map { it.expressType to it.name }
            ?: listOf(2 to "顺丰陆运", 3 to "顺丰空运", 4 to "顺丰到付")
        // Loading outranks the error, and the empty message shows only when neither applies.
        // Options can be empty only if shippingOptions is an empty list, because null falls back
        // to the three defaults.
        when {
            state.shippingLoading -> Text("正在查询运费", color = wTextDark, style = AppTypography.body)
            state.shippingError != null -> Text(
                state.shippingError,
                color = wRedTip,
                style = AppTypography.body,
                modifier = Modifier.noRippleClickable(onRetry),
            )
            options.isEmpty() -> Text("暂无可用快递方式", color = wTextDark, style = AppTypography.body)
        }
        // The rows sit outside the when, so they appear even under the loading or error text.
        options.forEachIndexed { index, (type, name) ->
            CourierRow(type, name, state, onSelect)
            // Dividers go only between rows: three options give dividers after index 0 and 1, so
            // two in all.
            if (index < options.lastIndex) HorizontalDivider(color = PickupDivider)
        }
    }
}

/*
 * Draws one selectable courier row in pickup checkout, with an icon, the courier name, a price or
 * label, and a selection mark. Prices come from the matching server shipping option in
 * PickupCheckoutState, or from a local freight calculation when there is none. Tapping the row
 * hands the courier type back through onSelect, and the caller updates state.
 */
@Composable
private fun CourierRow(
    type: Int,
    name: String,
    state: PickupCheckoutState,
    onSelect: (Int) -> Unit
) {
    // A matching option supplies both prices. If shippingOptions is null or has no entry for this
    // type, the code uses calculatePickupFreight for one item: the base price ignores SVIP and the
    // shipping price uses state.isSvip.
    val option = state.shippingOptions?.firstOrNull { it.expressType == type }
    val baseFreight = option?.let { Money.ofYuan(it.baseFee) }
        ?: calculatePickupFreight(1, type, isSvip = false)
    val shippingFreight = option?.let { Money.ofYuan(it.shippingFee) }
        ?: calculatePickupFreight(1, type, state.isSvip)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 54.dp)
            .noRippleClickable { onSelect(type) },
        verticalAlignment = Alignment.CenterVertically
    ) {
        Image(
            painter = painterResource(pickupCourierIcon(type)),
            contentDescription = null,
            modifier = Modifier.size(34.dp)
        )
        Spacer(Modifier.width(AppSpacing.small))
        Text(name, style = AppTypography.body, color = WTextDark)
        Spacer(Modifier.width(AppSpacing.small))
        // Cash on delivery with nothing to prepay shows a label instead of a price.
        if (option?.cod ?: (type == 4) && shippingFreight.fen == 0L) {
            Text("到付", style = AppTypography.body, color = PickupThemeGold)
        } else {
            // The base price is struck through only when shipping is strictly cheaper. For
            // example, a 1200 fen base with 1000 fen shipping shows both prices, while equal
            // prices show one.
            if (shippingFreight.fen < baseFreight.fen) {
                Text(
                    text = "¥${baseFreight.formatYuan()}",
                    style = AppTypography.hint,
                    color = WTextHint,
                    textDecoration = TextDecoration.LineThrough
                )
                Spacer(Modifier.width(AppSpacing.small))
            }
            Text(
                text = "¥${shippingFreight.formatYuan()}",
                style = AppTypography.inlineAmount,
                color = AppColors.price
            )
        }
        Spacer(Modifier.weight(1f))
        // The row is marked when state.expressCompany equals this type.
        SelectionIcon(state.expressCompany == type)
    }
}

/*
 * Builds two private composables for the pickup checkout screen: a footer that gates the submit
 * button on checkout state, and a dialog for choosing a delivery address. Both are stateless and
 * read only what they are given: the footer takes a PickupCheckoutState, and the dialog takes an
 * address list with the current selection id. They report user actions back through callbacks, so
 * the caller owns all state changes, including closing the dialog.
 */
/**
 * Places the agreement row above the submit and back actions, and the submit action stays disabled
 * until every condition in canSubmit holds.
 */
@Composable
private fun PickupCheckoutFooter(
    state: PickupCheckoutState,
    onBack: () -> Unit,
    onToggleAgreement: () -> Unit,
    onOpenAgreement: () -> Unit,
    onSubmit: () -> Unit
) {
    // Submitting is only possible once nothing is loading, no blocker is reported, and a payment method and the agreement are in place.
    val canSubmit = !state.submitting && !state.paymentPolicyLoading && !state.checkoutDependenciesLoading && state.checkoutDependenciesError == null && state.shippingBlockReason == null && !state.integral.previewLoading && state.integral.validationMessage.isNullOrBlank() && state.integral.hasConfirmedSelection && state.selectedPaymentMethod != null && state.agreementAccepted
    // navigationBarsPadding is applied before the inner padding, so the buttons clear the system
    // navigation bar and still keep their own spacing.
    Column(modifier = Modifier.fillMaxWidth().background(wCardBg).navigationBarsPadding().padding(horizontal = AppSpacing.large, vertical = AppSpacing.medium), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Only the second text segment carries onClick and opens the agreement, while tapping the
        // checkbox calls onToggleAgreement; the row shows loading while state.agreementLoading is
        // true.
        AppAgreementRow(checked = state.agreementAccepted, onToggle = onToggleAgreement, parts = listOf(AppAgreementText("\u6211\u5df2\u9605\u8bfb\u5e76\u540c\u610f"), AppAgreementText("\u300a\u53cd\u8bc8\u5b89\u5168\u534f\u8bae\u300b", onClick = onOpenAgreement)), modifier = Modifier.testTag("pickup_checkout_agreement"), loading = state.agreementLoading)
        Spacer(Modifier.height(AppSpacing.medium))
        // A deliveryType of exactly 1 picks the first primary label, and any other value, such as
        // 0 or 2, picks the second. The spinner follows state.submitting, and the secondary action
        // has no enabled flag, so going back remains possible during submission.
        AppSubmitActions(primary = AppSubmitAction(if (state.deliveryType == 1) "\u786e\u8ba4\u63d0\u4ea4\u63d0\u8d27\u5e76\u652f\u4ed8" else "\u786e\u8ba4\u81ea\u63d0\u4e0b\u5355\u5e76\u652f\u4ed8", onSubmit, enabled = canSubmit, loading = state.submitting, modifier = Modifier.testTag("pickup_checkout_submit")), secondary = AppSubmitAction("\u8fd4\u56de\u5217\u8868", onBack))
    }
}

/**
 * Selecting an address only passes its id to onSelect and never calls onDismiss, so the caller
 * decides whether the dialog closes.
 */
/*
 * Renders the address picker used during pickup checkout, plus small helpers that turn raw order
 * fields into display text and icons. The dialog is stateless. It shows the addresses passed in,
 * highlights the one matching selectedId, and reports taps through callbacks, so the caller owns
 * both the selection and whether the dialog stays open.
 */
// Address picker: lists the available addresses (or a hint when there are none) and a cancel button.
@Composable
private fun PickupAddressDialog(list: List<Address>, selectedId: Long?, onCancel: () -> Unit, onSelect: (Long) -> Unit) {
    Column(Modifier.fillMaxWidth().clip(AppShapes.dialog).background(wCardBg).padding(AppSpacing.large)) {
        Text("选择收货地址", color = wTextDark, fontWeight = FontWeight.Bold, style = AppTypography.sectionTitle)
        Spacer(Modifier.height(AppSpacing.medium))
        // An empty list shows a hint instead of the list. The list is capped at 360dp so long
        // lists scroll inside the dialog. Items are keyed by id, so ids must be unique in the
        // list.
        if (list.isEmpty()) Text("暂无可用地址，请先在地址管理中添加", Modifier.padding(vertical = AppSpacing.section), color = wTextGray, style = AppTypography.body) else LazyColumn(Modifier.fillMaxWidth().heightIn(max = 360.dp)) { items(list, key = { it.id }) { address ->
            val active = address.id == selectedId
            // Tapping a row only reports its id. The dialog does not close or change its highlight
            // until the caller passes a new selectedId.
            Row(Modifier.fillMaxWidth().heightIn(min = 56.dp).noRippleClickable { onSelect(address.id) }.padding(vertical = AppSpacing.section)) {
                SelectionIcon(active)
                Spacer(Modifier.width(AppSpacing.section))
                Column(Modifier.weight(1f)) {
                    Row {
                        Text(address.recipient, color = wTextDark, fontWeight = FontWeight.Bold, style = AppTypography.body)
                        Spacer(Modifier.width(AppSpacing.medium))
                        Text(address.phone, color = wTextGray, style = AppTypography.body)
                    }
                    // Both full-width and ASCII commas are stripped from region before detail is
                    // appended, e.g. region "A,B" with detail "C" gives "ABC". This matches
                    // pickupAddressText.
                    Text(address.region.replace("，", "").replace(",", "") + address.detail, color = wTextGray, maxLines = 2, overflow = TextOverflow.Ellipsis, style = AppTypography.hint)
                }
            }
        } }
        Spacer(Modifier.height(AppSpacing.medium))
        // The cancel box has a 44dp minimum height so it stays tappable.
        Box(Modifier.fillMaxWidth().heightIn(min = 44.dp).clip(AppShapes.card).background(PickupBackButton).noRippleClickable(onCancel), contentAlignment = Alignment.Center) { Text("取消", color = wTextDark, style = AppTypography.button) }
    }
}

/**
 * Codes 1 to 3 get fixed labels, and any other code falls back to a generic label.
 */
private fun metalName(type: Int): String = when (type) { 1 -> "黄金"; 2 -> "铂金"; 3 -> "白银"; else -> "未知金属" }
private fun pickupAddressText(address: Address): String = address.region.replace("，", "").replace(",", "") + address.detail
/**
 * Only codes 2, 3 and 4 get dedicated icons, and every other code, including 1, uses the truck
 * vector.
 */
private fun pickupCourierIcon(type: Int): DrawableResource = when (type) { 2 -> Res.drawable.pickup_sf_land; 3 -> Res.drawable.pickup_sf_air; 4 -> Res.drawable.pickup_sf_collect; else -> Res.drawable.figma_order_truck_vector }

/*
 * Builds the pickup checkout list items as LazyItemScope extensions. Each item passes the shared
 * PickupCheckoutState and fields of the MaterialReservation to a card composable, and turns that
 * card's callbacks into PickupCheckoutEvent values sent to onEvent. The only state written here is
 * checkoutFlag, which the fulfillment card sets to true through writeFlag without sending any
 * event.
 */
private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

/**
 * Writing value on the MutableState makes composables that read checkoutFlag recompose.
 */
private fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Fulfillment section: delivery choice and receiver details; the second callback raises checkoutFlag.
@Composable
private fun LazyItemScope.checkoutFulfillmentItem(
    state: PickupCheckoutState,
    reservation: MaterialReservation,
    onEvent: (PickupCheckoutEvent) -> Unit,
    checkoutFlag: MutableState<Boolean>
) {
    // The arguments are positional, so reordering them would bind the lambdas to different
    // FulfillmentCard parameters.
    FulfillmentCard(
        state,
        reservation.reservedWeight,
        metalName(reservation.metalType),
        { index: Int -> onEvent(PickupCheckoutEvent.SelectDelivery(index)) },
        { writeFlag(checkoutFlag, true) },
        { name: String -> onEvent(PickupCheckoutEvent.ReceiverNameChanged(name)) },
        { phone: String -> onEvent(PickupCheckoutEvent.ReceiverPhoneChanged(phone)) }
    )
}

/**
 * Puts a bold section title above CourierCard, with AppSpacing.small between them.
 */
@Composable
private fun LazyItemScope.courierItem(
    state: PickupCheckoutState,
    onEvent: (PickupCheckoutEvent) -> Unit
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(AppSpacing.small)
    ) {
        Text(
            text = "选择快递公司",
            color = wTextDark,
            fontWeight = FontWeight.Bold,
            style = AppTypography.sectionTitle
        )
        // The index callback sends SelectExpress, and the no-argument one sends
        // RetryShippingOptions.
        CourierCard(
            state,
            { index: Int -> onEvent(PickupCheckoutEvent.SelectExpress(index)) },
            { onEvent(PickupCheckoutEvent.RetryShippingOptions) }
        )
    }
}

@Composable
private fun LazyItemScope.checkoutFeeItem(
    state: PickupCheckoutState,
    reservation: MaterialReservation,
    onEvent: (PickupCheckoutEvent) -> Unit
) {
    // The reservation's weight and date go to FeeCard, and its retry sends
    // RetryCheckoutDependencies.
    FeeCard(
        state,
        reservation.reservedWeight,
        reservation.reservationDate,
        { onEvent(PickupCheckoutEvent.RetryCheckoutDependencies) }
    )
}

@Composable
private fun LazyItemScope.checkoutTipsItem(
    state: PickupCheckoutState,
    reservation: MaterialReservation
) {
    // Only displays state and the reservation remark, with no callback back to onEvent.
    PickupTips(state, reservation.remark)
}

/*
 * Renders the pickup-store part of a checkout screen: a store header with fallback text for blank
 * fields, a notice about bringing an ID card, and two receiver inputs. PickupStoreContent only
 * reads PickupCheckoutState and passes each edit to the caller's callbacks. It holds no text state
 * of its own, so the fields show a new value only after the caller writes it back into the state.
 * Both inputs go through PickupTextField, which shares styling and placeholder handling and
 * differs per field only in keyboard type and test tag.
 */
// Store tag, name, address and hours, followed by the receiver name and phone inputs.
@Composable
private fun PickupStoreContent(
    state: PickupCheckoutState,
    onNameChanged: (String) -> Unit,
    onPhoneChanged: (String) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = AppSpacing.medium, vertical = AppSpacing.large),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Clip comes before background so the fill follows the tag shape, and padding comes
            // after it so the fill extends around the text.
            Text(
                text = "自提点",
                modifier = Modifier
                    .clip(AppShapes.tag)
                    .background(PickupThemeGold)
                    .padding(horizontal = AppSpacing.tiny, vertical = AppSpacing.micro),
                color = wTextDark,
                style = AppTypography.hint,
            )
            Spacer(modifier = Modifier.width(AppSpacing.compact))
            // isBlank means a name made only of spaces also shows the loading text instead of an
            // empty header.
            val storeName = state.pickupStoreName
            Text(
                text = if (storeName.isBlank()) "门店信息加载中" else storeName,
                color = wTextDark,
                fontWeight = FontWeight.Bold,
                style = AppTypography.sectionTitle,
            )
        }
        Spacer(modifier = Modifier.height(AppSpacing.small))
        val storeAddress = state.pickupStoreAddress
        Text(
            text = if (storeAddress.isBlank()) "门店地址加载中" else storeAddress,
            color = wTextGray,
            style = AppTypography.body,
        )
        Spacer(modifier = Modifier.height(AppSpacing.compact))
        val storeHours = state.pickupStoreHours
        // Only the value falls back to a dash, so the hours label always appears even before the
        // store data is filled in.
        Text(
            text = "营业时间：${if (storeHours.isBlank()) "-" else storeHours}",
            color = wTextHint,
            style = AppTypography.hint,
        )
        Spacer(modifier = Modifier.height(AppSpacing.small))
        // Uses the same clip, background and padding order as the store tag, but with the error
        // colour for the text.
        Text(
            text = "* 请携带本人身份证原件前往门店提货",
            modifier = Modifier
                .clip(AppShapes.tag)
                .background(Color(0x0DFF4500))
                .padding(AppSpacing.tiny),
            color = AppColors.error,
            style = AppTypography.hint,
        )
        Spacer(modifier = Modifier.height(AppSpacing.medium))
        Text(
            text = "提货人姓名",
            color = wTextDark,
            style = AppTypography.body,
        )
        Spacer(modifier = Modifier.height(AppSpacing.compact))
        // The value always comes from state, so if onNameChanged does not update receiverName the
        // field appears to ignore typing. The test tag is the handle UI tests use to find this
        // input.
        PickupTextField(
            value = state.receiverName,
            placeholder = "请输入提货人真实姓名",
            onValueChange = onNameChanged,
            modifier = Modifier.testTag("pickup_receiver_name"),
        )
        Spacer(modifier = Modifier.height(AppSpacing.medium))
        Text(
            text = "提货人手机号",
            color = wTextDark,
            style = AppTypography.body,
        )
        Spacer(modifier = Modifier.height(AppSpacing.compact))
        // KeyboardType.Phone only picks the soft keyboard layout. No filtering happens here, so
        // any text, including letters pasted in, reaches onPhoneChanged.
        PickupTextField(
            value = state.receiverPhone,
            placeholder = "请输入提货人手机号",
            onValueChange = onPhoneChanged,
            keyboardType = KeyboardType.Phone,
            modifier = Modifier.testTag("pickup_receiver_phone"),
        )
    }
}

/**
 * The caller's modifier starts the chain, so its test tag covers the whole field. Clip precedes
 * background so the fill is rounded, the border is drawn on the clipped shape, and padding comes
 * last to inset the text inside the border.
 */
@Composable
private fun PickupTextField(
    value: String,
    placeholder: String,
    onValueChange: (String) -> Unit,
    keyboardType: KeyboardType = KeyboardType.Text,
    modifier: Modifier = Modifier,
) {
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 44.dp)
            .clip(AppShapes.input)
            .background(wInputBg)
            .border(AppBorders.standard, AppColors.border, AppShapes.input)
            .padding(horizontal = AppSpacing.small, vertical = AppSpacing.medium),
        textStyle = AppTypography.body.copy(color = wTextDark),
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        singleLine = true,
        cursorBrush = SolidColor(PickupThemeGold),
        // Shows the placeholder behind the input while the value is empty.
        decorationBox = { innerTextField ->
            Box(contentAlignment = Alignment.CenterStart) {
                // Checks isEmpty rather than isBlank as the header does, so a single typed space
                // already hides the placeholder.
                if (value.isEmpty()) {
                    Text(
                        text = placeholder,
                        color = wTextHint,
                        style = AppTypography.body,
                    )
                }
                // Called after the placeholder so the real text draws on top of it in the Box. The
                // decoration box must call it for the field to show and accept input.
                innerTextField()
            }
        },
    )
}

/*
 * Renders the fee summary card of the pickup checkout: reserved weight and date, processing fee,
 * an optional per-item fee breakdown, freight, and the total, followed by loading and error
 * feedback. FeeCard reads everything from a PickupCheckoutState plus two raw reservation strings,
 * and lays out each label–value pair through DetailLine. Freight and total both depend on
 * getShippingBlockReason: any non-null reason replaces their amounts with a dash. The retry
 * callback is reachable only from the reload action in the error row.
 */
/**
 * Label colour used only by the highlighted row in DetailLine.
 */
private val wTextPrimary = wTextDark

/**
 * Takes the weight and date as raw strings, so a blank date falls back to a placeholder and an
 * unparseable weight is shown as given.
 */
@Composable
private fun FeeCard(
    state: PickupCheckoutState,
    reservationWeight: String,
    reservationDate: String,
    onRetry: () -> Unit
) {
    Column(
        modifier = Modifier.fillMaxWidth().clip(AppShapes.card).background(wCardBg).padding(AppSpacing.small),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        DetailLine("预约提货克重", formatPickupWeight(reservationWeight) + "g")
        DetailLine("预约日期", reservationDate.ifBlank { "未知" })
        // The fee label switches to its pending-confirmation variant only when the selected
        // reservation explicitly requires fee confirmation; a null reservation keeps the plain
        // label.
        DetailLine(if (state.selectedReservation?.feeConfirmationRequired == true) "手续费（待确认）" else "手续费", state.processingFee.formatYuan() + "元")
        // The breakdown appears only when both the selected reservation and its fee details are
        // non-null.
        state.selectedReservation?.feeDetails?.let { feeDetails ->
            if ((feeDetails.plateWeight.toDoubleOrNull() ?: 0.0) > 0.0) DetailLine("板料(工费：${formatMetalExchangeRate(feeDetails.plateFeePerGram.toDouble())}元/克)", feeDetails.plateWeight + "g")
            feeDetails.barItems.forEach { bar -> DetailLine("${bar.name}(工费：${formatMetalExchangeRate(bar.feePerGram.toDouble())}元/克)", "${bar.count}件") }
        }
        Row(Modifier.fillMaxWidth().padding(vertical = AppSpacing.tiny), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Text("运费", Modifier.weight(1f), color = wTextDark, style = AppTypography.body)
            if (state.isSvip && state.deliveryType == 1) {
                Text("SVIP减半", Modifier.clip(AppShapes.tag).background(Color(0x14FD5F3C)).padding(horizontal = AppSpacing.tiny, vertical = AppSpacing.micro), color = AppColors.price, style = AppTypography.assistLabel)
                Spacer(Modifier.width(AppSpacing.tiny))
            }
            // The amount is hidden whenever a block reason exists, even though the SVIP tag above
            // may still show.
            Text(if (state.shippingBlockReason == null) state.freightFee.formatYuan() + "元" else "—", color = AppColors.price, style = AppTypography.inlineAmount)
        }
        DetailLine("总费用", if (state.shippingBlockReason == null) state.finalPayable() + "元" else "—", highlight = true)
        // Loading and error are checked independently, so the spinner and the error row can appear
        // together.
        if (state.checkoutDependenciesLoading) Box(Modifier.fillMaxWidth().padding(AppSpacing.small), contentAlignment = Alignment.Center) { CircularProgressIndicator(Modifier.size(22.dp), color = wGold) }
        state.checkoutDependenciesError?.let { error -> Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) { Text(error, Modifier.weight(1f), color = wRedTip, style = AppTypography.hint); Text("重新加载", Modifier.noRippleClickable(onRetry), color = AppColors.agreementLink, style = AppTypography.compactAction) } }
    }
}

/**
 * Truncates to two decimals, then drops trailing zeros: "12.3456" gives "12.34", "1.999" gives
 * "1.99", and "5.00" gives "5"; text that does not parse is returned unchanged.
 */
private fun formatPickupWeight(value: String): String =
    value.toDoubleOrNull()?.let { amount ->
        java.math.BigDecimal.valueOf(amount)
            .setScale(2, java.math.RoundingMode.DOWN)
            .stripTrailingZeros()
            .toPlainString()
    } ?: value

/*
 * Private Compose pieces for the pickup checkout screen: a label/value detail row, a
 * selected-or-not icon, and a tips card. DetailLine and SelectionIcon take only plain values and
 * keep no state. PickupTips reads a PickupCheckoutState and a free-text remark to choose which
 * hint lines to show. The card must therefore recompose whenever the delivery type, SVIP flag,
 * payment method or fees change.
 */
/**
 * When highlight is true, the value switches to the price color and inline amount style, as for a
 * payable total; otherwise both texts match.
 */
@Composable
private fun DetailLine(label: String, value: String, highlight: Boolean = false) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = AppSpacing.tiny),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the label all leftover width, so the value stays at the right edge and
        // a long label wraps instead of squeezing it.
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            color = wTextDark,
            style = AppTypography.body,
        )
        Text(
            text = value,
            color = if (highlight) AppColors.price else wTextDark,
            fontWeight = FontWeight.SemiBold,
            style = if (highlight) AppTypography.inlineAmount else AppTypography.body,
        )
    }
}

/**
 * Swaps between the active and plain drawables and gives each a matching content description for
 * accessibility.
 */
@Composable
private fun SelectionIcon(selected: Boolean) {
    Image(
        painter = painterResource(
            if (selected) Res.drawable.shop_select_active else Res.drawable.shop_select,
        ),
        contentDescription = if (selected) "已选择" else "未选择",
        modifier = Modifier.size(18.dp),
    )
}

@Composable
private fun PickupTips(state: PickupCheckoutState, remark: String) {
    // Clip comes before background so the fill follows the card shape. Padding comes last so the
    // content sits inside the border.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(AppShapes.card)
            .background(PickupTipBackground)
            .border(AppBorders.standard, PickupThemeGold, AppShapes.card)
            .padding(AppSpacing.small),
        verticalAlignment = Alignment.Top,
    ) {
        Image(
            painter = painterResource(Res.drawable.home_tips),
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
        Spacer(modifier = Modifier.width(AppSpacing.small))
        Column(verticalArrangement = Arrangement.spacedBy(AppSpacing.tiny)) {
            Text(
                text = "*提货克重以预约信息为准，不可修改",
                color = wTextDark,
                style = AppTypography.hint,
            )
            // Only a deliveryType of 1 shows the 1 to 7 working day delivery hint. Every other
            // value, including 0, falls through to the in-store pickup hint.
            Text(
                text = if (state.deliveryType == 1) {
                    "* 提货预计1-7个工作日送达"
                } else {
                    "* 请在营业时间内前往门店自提"
                },
                color = wTextDark,
                style = AppTypography.hint,
            )
            // A remark that is empty or only whitespace hides this line.
            if (remark.isNotBlank()) {
                Text(
                    text = "* 备注：$remark",
                    color = wTextDark,
                    style = AppTypography.hint,
                )
            }
            // The SVIP freight discount hint also needs deliveryType 1, the same case as the
            // delivery hint above.
            if (state.isSvip && state.deliveryType == 1) {
                Text(
                    text = "* SVIP用户享运费5折优惠",
                    color = wTextDark,
                    style = AppTypography.hint,
                )
            }
            // Shown only for direct Alipay when both fees are zero or less. For example, a
            // processingFee of 0 and a freightFee of 0 show this minimum amount warning, while a
            // freightFee of 500 hides it.
            if (
                state.selectedPaymentMethod == PaymentMethodCode.ALIPAY_DIRECT &&
                state.processingFee.fen <= 0L &&
                state.freightFee.fen <= 0L
            ) {
                Text(
                    text = "* 支付宝支付最低支付金额为0.01元",
                    color = AppColors.error,
                    style = AppTypography.hint,
                )
            }
        }
    }
}

/*
 * Draws one row of a selectable pickup-address list from the entry at index in items. The
 * recipient, phone and address text sit on the left, a selection mark on the right, and a divider
 * follows the row. Tapping the row reports the address id through onSelect, and the caller decides
 * which id comes back as selectedAddressId.
 */
@Composable
private fun PickupAddressItem(
    scope: LazyItemScope,
    index: Int,
    items: List<Address>,
    onSelect: (Long) -> Unit,
    selectedAddressId: Long?
) {
    // Index must be within items, or this lookup throws before anything is drawn.
    val address = items[index]
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .noRippleClickable { onSelect(address.id) }
            .padding(vertical = AppSpacing.medium),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // Weight 1 gives the text column all the width left after the spacer and icon, so long
        // text is squeezed instead of pushing the icon out of the row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = address.recipient + "  " + address.phone,
                color = wTextDark,
                fontWeight = FontWeight.SemiBold,
                style = AppTypography.body
            )
            Spacer(Modifier.height(AppSpacing.tiny))
            // The address text is capped at two lines with an ellipsis, so however long an address
            // is, this text adds at most two lines to the row.
            Text(
                text = pickupAddressText(address),
                color = wTextGray,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                style = AppTypography.hint
            )
        }
        Spacer(Modifier.width(AppSpacing.small))
        // A null selectedAddressId matches no address id, so no row is marked as selected.
        SelectionIcon(selected = selectedAddressId == address.id)
    }
    // The divider sits outside the Row, so every item, the last one included, ends with a divider.
    HorizontalDivider(color = PickupDivider)
}
