/*
 * The order center. A row of order types (OrderCenterTabCatalog) over the chosen type's panel:
 * mall orders from OrderViewModel (status tabs, cards, a detail sheet with pay, cancel, receipt,
 * logistics and after-sale actions, the payment-method and pay-password sheets), gold-bar orders
 * from GoldBarOrderListViewModel, and the flash-sale, group-buying, postal-deposit, factory and
 * lock-price panels.
 * OrderInitialTypeHolder picks the first type and may open one mall order's detail.
 */
package com.garderex.userapp.feature.order

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil3.compose.AsyncImage
import com.garderex.userapp.core.platform.YikeCashierLauncher
import com.garderex.userapp.core.ui.AppPageScaffold
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.domain.model.FlashSaleOrder
import com.garderex.userapp.domain.model.GoldBarOrder
import com.garderex.userapp.domain.model.GroupBuyingCenterOrder
import com.garderex.userapp.domain.model.LockPriceCenterOrder
import com.garderex.userapp.domain.model.Order
import com.garderex.userapp.domain.model.OrderStatus
import com.garderex.userapp.domain.model.PaymentMethodCode
import com.garderex.userapp.domain.model.PostalDepositOrder
import com.garderex.userapp.feature.beimall.BeiMallOrderPanel
import com.garderex.userapp.feature.beimall.BeiMallViewModel
import com.garderex.userapp.feature.flashsale.FlashSaleOrderEvent
import com.garderex.userapp.feature.flashsale.FlashSaleOrderViewModel
import com.garderex.userapp.feature.wallet.StoreGoldOrderPanel
import com.garderex.userapp.feature.wallet.StoreGoldOrderViewModel
import com.garderex.userapp.navigation.AppRoutes
import kotlinx.coroutines.delay

/**
 * Internal, unlike the aliases below, so other files in this module can use it. It is the same
 * colour as TextDark.
 */
internal val GoldOrderTextPrimary = AppColors.textPrimary
/**
 * Private aliases of theme colours used across this file. Changing AppColors changes them all.
 */
private val OrderPageBg = AppColors.background
private val Gold = AppColors.actionGold
private val TextDark = AppColors.textPrimary
private val OrderCardBg = AppColors.surface
private val OrderHint = AppColors.textSecondary

/**
 * Each order type comes with its own view model. Only the mall view model's state is collected
 * here; the other panels collect their own. The remembered receipt, review and snackbar holders
 * below are shared between the mall effect collector and the overlays drawn in this Box.
 */
@Composable
fun OrderScreen(
    viewModel: OrderViewModel,
    goldBarViewModel: GoldBarOrderListViewModel,
    flashSaleViewModel: FlashSaleOrderViewModel,
    groupBuyingViewModel: GroupBuyingOrderListViewModel,
    factoryViewModel: FactoryOrderListViewModel,
    lockPriceViewModel: LockPriceOrderListViewModel,
    storeGoldOrderViewModel: StoreGoldOrderViewModel,
    beiMallViewModel: BeiMallViewModel,
    onBack: () -> Unit,
    onOpenAfterSale: () -> Unit,
    onApplyAfterSale: (String) -> Unit,
    onItemAfterSale: (Long) -> Unit,
    onOpenLogistics: (String) -> Unit,
    onReview: (Order) -> Unit,
    onOpenGoldOrder: (String) -> Unit,
    onFlashSalePay: (String, String) -> Unit,
    onOpenFlashSaleOrder: (FlashSaleOrder) -> Unit,
    onOpenGroupBuyOrder: (GroupBuyingCenterOrder) -> Unit,
    onOpenFactoryOrder: (Long) -> Unit,
    onLockPriceSubmit: (LockPriceCenterOrder) -> Unit,
    onOpenStoreGoldReport: (PostalDepositOrder) -> Unit,
    onGoShopping: () -> Unit,
    yikeCashierLauncher: YikeCashierLauncher = remember { YikeCashierLauncher() },
) {
    // Mall state drives the tab badges, the mall panel, the detail sheet and both payment sheets.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    // The holder is consumed only when no saved value exists. After that, rememberSaveable
    // restores the chosen type on recreation instead of consuming the holder again.
    var selectedType by rememberSaveable { mutableStateOf(OrderInitialTypeHolder.consume()) }
    // receiptSubmitting, pendingReceipt, receiptReviewOrder and snackbarMessage are passed as
    // MutableState objects to OrderScreenEffectCollector, so values it writes show up in this
    // composition.
    val receiptSubmitting = remember { mutableStateOf(false) }
    val pendingReceipt = remember { mutableStateOf<Order?>(null) }
    val receiptReviewOrder = remember { mutableStateOf<Order?>(null) }
    val snackbarMessage = remember { mutableStateOf<String?>(null) }
    // Runs once per view model instance. It opens a pending order detail, loads the badge counts,
    // then collects effects for as long as the screen is composed. collect does not return while
    // the flow is active, so anything placed after it would not run.
    LaunchedEffect(viewModel) {
        // Only when the holder has an order number is its detail loaded, which opens the detail
        // sheet over whichever tab is chosen.
        OrderInitialTypeHolder.consumeOrderNo()?.let { viewModel.sendEvent(OrderEvent.LoadDetail(it)) }
        // Badge counts load once here, not on each tab switch.
        viewModel.sendEvent(OrderEvent.LoadBadgeCounts)
        viewModel.effect.collect(
            OrderScreenEffectCollector(viewModel, yikeCashierLauncher, receiptSubmitting, pendingReceipt, receiptReviewOrder, snackbarMessage),
        )
    }
    // Keyed on selectedType, so every switch sends that panel's Load again, even back to a type
    // seen before. POSTAL_DEPOSIT and BEI_MALL get no Load from here.
    LaunchedEffect(selectedType) {
        when (selectedType) {
            OrderCenterType.MALL -> viewModel.sendEvent(OrderEvent.LoadOrders)
            OrderCenterType.GOLD -> goldBarViewModel.sendEvent(GoldBarOrderListEvent.Load)
            OrderCenterType.FLASH -> flashSaleViewModel.sendEvent(FlashSaleOrderEvent.Load)
            OrderCenterType.GROUP -> groupBuyingViewModel.sendEvent(GroupBuyingOrderListEvent.Load)
            OrderCenterType.FACTORY -> factoryViewModel.sendEvent(FactoryOrderListEvent.Load)
            OrderCenterType.LOCK_PRICE -> lockPriceViewModel.sendEvent(LockPriceOrderListEvent.Load)
            else -> Unit
        }
    }
    // Each new message starts a 2-second timer that then clears it. If the same text is set again
    // while still shown, the key does not change and the timer is not restarted.
    snackbarMessage.value?.let { LaunchedEffect(it) { delay(2_000); snackbarMessage.value = null } }

    // The list column and all the sheets share one Box, so overlays drawn later in it sit above
    // the column.
    AppPageScaffold(title = "订单中心", pagePath = "order", onBack = onBack, containerColor = OrderPageBg) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            Column(Modifier.fillMaxSize()) {
                // The tab set and order come from OrderCenterTabCatalog.entries. The badges come
                // from the mall state's badgeCounts.
                val tabs = OrderCenterTabCatalog.entries
                LazyRow(Modifier.fillMaxWidth().background(OrderCardBg)) {
                    // OrderTypeTabsItemContent returns an item body, which is called with this
                    // LazyItemScope and the index. Tapping a tab sets selectedType, which fires
                    // the load effect above.
                    items(tabs.size) { index ->
                        OrderTypeTabsItemContent(tabs, selectedType, state.badgeCounts) { selectedType = it }(this, index)
                    }
                }
                // Only the selected type's panel is composed. The postal-deposit and Bei Mall
                // panels take weight(1f) to fill the rest of the column, and any other type shows
                // the empty state.
                when (selectedType) {
                    // The Boolean second argument of onCancel is ignored. Cancel always sends the
                    // order's id and number.
                    OrderCenterType.MALL -> MallOrderPanel(
                        state = state,
                        onSelectStatus = { viewModel.sendEvent(OrderEvent.FilterByStatus(it)) },
                        onOpenAfterSale = onOpenAfterSale,
                        onOrderClick = { viewModel.sendEvent(OrderEvent.LoadDetail(it.orderNo)) },
                        onPay = { viewModel.sendEvent(OrderEvent.Pay(it.orderNo)) },
                        onCancel = { order, _ -> viewModel.sendEvent(OrderEvent.Cancel(order.id, order.orderNo)) },
                        onReview = onReview,
                        onRefresh = { viewModel.sendEvent(OrderEvent.RefreshOrders) },
                        onLoadMore = { viewModel.sendEvent(OrderEvent.LoadNextPage) },
                        onGoShopping = onGoShopping,
                    )
                    // The gold panel handles confirm-receipt and invoices itself and only reports
                    // order numbers out to open an order.
                    OrderCenterType.GOLD -> GoldBarOrderPanel(goldBarViewModel, onOpenGoldOrder)
                    OrderCenterType.FLASH -> FlashSaleOrderPanel(
                        viewModel = flashSaleViewModel,
                        onPay = onFlashSalePay,
                        onOpenDetail = onOpenFlashSaleOrder,
                        onEmptyAction = onGoShopping,
                    )
                    OrderCenterType.GROUP -> GroupBuyingOrderPanel(groupBuyingViewModel, onOpenDetail = onOpenGroupBuyOrder, onEmptyAction = onGoShopping)
                    // Confirm reuses onOpenFactoryOrder, so confirming opens the order by id
                    // rather than acting inside the list.
                    OrderCenterType.FACTORY -> FactoryOrderPanel(factoryViewModel, onOpenDetail = onOpenFactoryOrder, onConfirm = onOpenFactoryOrder, onEmptyAction = onGoShopping)
                    OrderCenterType.LOCK_PRICE -> LockPriceOrderPanel(lockPriceViewModel, onGoSubmit = onLockPriceSubmit, onEmptyAction = onGoShopping)
                    OrderCenterType.POSTAL_DEPOSIT -> StoreGoldOrderPanel(storeGoldOrderViewModel, onOpenStoreGoldReport, Modifier.weight(1f), useOrderCenterTabs = true)
                    // Bei Mall orders open through the mall view model's LoadDetail, so they
                    // appear in the same detail sheet as mall orders.
                    OrderCenterType.BEI_MALL -> BeiMallOrderPanel(beiMallViewModel, { viewModel.sendEvent(OrderEvent.LoadDetail(it)) }, Modifier.weight(1f))
                    else -> OrderCenterEmptyState(onAction = onGoShopping)
                }
            }

            // The sheet shows whenever the mall state has a currentOrder, whichever tab is
            // selected. Confirm receipt sets receiptSubmitting and pendingReceipt before sending
            // ConfirmReceipt, so the button shows its busy label at once.
            state.currentOrder?.let { order ->
                OrderDetailSheet(
                    order = order,
                    canApplyAfterSale = state.canApplyAfterSale,
                    receiptSubmitting = receiptSubmitting.value,
                    onDismiss = { viewModel.sendEvent(OrderEvent.CloseDetail) },
                    onPay = { viewModel.sendEvent(OrderEvent.Pay(order.orderNo)) },
                    onCancel = { viewModel.sendEvent(OrderEvent.Cancel(order.id, order.orderNo)) },
                    onConfirmReceipt = {
                        receiptSubmitting.value = true
                        pendingReceipt.value = order
                        viewModel.sendEvent(OrderEvent.ConfirmReceipt(order.id, order.orderNo))
                    },
                    onLogistics = { onOpenLogistics(order.orderNo) },
                    onApplyAfterSale = { onApplyAfterSale(order.orderNo) },
                    onItemAfterSale = { onItemAfterSale(order.id) },
                )
            }
            // The method sheet and the password sheet are never drawn together: once
            // showPayPassword is true, only the password sheet is shown.
            state.paymentOrderNo?.let { orderNo ->
                if (!state.showPayPassword) {
                    // The amount is taken from the order in the loaded list, then from the open
                    // detail. If neither matches, it shows ¥0.00.
                    val order = state.orders.firstOrNull { it.orderNo == orderNo } ?: state.currentOrder
                    // Each option carries its enum name, and valueOf turns it back into a
                    // PaymentMethodCode. The method is selected before ConfirmPayment is sent.
                    PaymentMethodSheet(
                        options = state.paymentMethods.map { PaymentOption(it.displayName, it.code.name) },
                        onDismiss = { viewModel.sendEvent(OrderEvent.DismissPayment) },
                        onConfirm = { payType ->
                            viewModel.sendEvent(OrderEvent.SelectPaymentMethod(PaymentMethodCode.valueOf(payType)))
                            viewModel.sendEvent(OrderEvent.ConfirmPayment)
                        },
                        totalAmount = "¥${order?.total?.formatYuan() ?: "0.00"}",
                    )
                }
            }
            // verifying combines the password check and the payment itself, so the keypad stays
            // locked until both are done.
            if (state.showPayPassword) {
                OrderPayPasswordSheet(
                    verifying = state.payPasswordVerifying || state.isPaying,
                    onDismiss = { viewModel.sendEvent(OrderEvent.DismissPayPassword) },
                    onSubmit = { viewModel.sendEvent(OrderEvent.PayPasswordSubmitted(it)) },
                )
            }
            // A review prompt appears after receipt when receiptReviewOrder is set. Any mallType
            // other than 0 counts as a Bei Mall order. Both actions clear the prompt, and review
            // then passes the order to onReview.
            receiptReviewOrder.value?.let { order ->
                ReceiptReviewPrompt(
                    order = order,
                    isBeiMallOrder = order.mallType != 0,
                    onBack = { receiptReviewOrder.value = null },
                    onReview = {
                        receiptReviewOrder.value = null
                        onReview(order)
                    },
                )
            }
            // Drawn last in the Box, centred on a translucent black pill. The timer above removes
            // it after 2 seconds.
            snackbarMessage.value?.let { message ->
                Box(
                    Modifier.align(Alignment.Center).clip(AppShapes.card).background(Color(0xCC000000))
                        .padding(horizontal = AppSpacing.large, vertical = AppSpacing.medium),
                ) { Text(message, color = Color.White, style = AppTypography.body) }
            }
        }
    }
}

/**
 * Stateless: everything comes from OrderState and the callbacks.
 */
@Composable
private fun MallOrderPanel(
    state: OrderState,
    onSelectStatus: (OrderStatus?) -> Unit,
    onOpenAfterSale: () -> Unit,
    onOrderClick: (Order) -> Unit,
    onPay: (Order) -> Unit,
    onCancel: (Order, Boolean) -> Unit,
    onReview: (Order) -> Unit,
    onRefresh: () -> Unit,
    onLoadMore: () -> Unit,
    onGoShopping: () -> Unit,
) {
    Column(Modifier.fillMaxSize()) {
        // A MallFilter tab is selected when its status equals statusFilter, so a null filter
        // matches a tab whose status is null. OpenAfterSale navigates instead of filtering, and
        // any other action is ignored.
        OrderCenterSecondaryTabs(
            orderType = OrderCenterType.MALL,
            isSelected = { action -> action is OrderCenterSubTabAction.MallFilter && action.status == state.statusFilter },
            onSelect = { action ->
                when (action) {
                    is OrderCenterSubTabAction.MallFilter -> onSelectStatus(action.status)
                    OrderCenterSubTabAction.OpenAfterSale -> onOpenAfterSale()
                    else -> Unit
                }
            },
        )
        // The order of branches matters. The spinner and the error only take the page while the
        // list is empty; once orders are loaded, they stay on screen during a reload or after an
        // error.
        when {
            state.isLoading && state.orders.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = Gold)
            }
            state.error != null && state.orders.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                // Tapping the error text retries through onRefresh.
                Text(state.error.orEmpty(), color = OrderHint, modifier = Modifier.clickable(onClick = onRefresh))
            }
            // An empty list with no load running and no error shows the go-shopping empty state.
            state.orders.isEmpty() -> OrderCenterEmptyState(onAction = onGoShopping)
            else -> LazyColumn(
                Modifier.fillMaxSize().testTag("mall_order_list"),
                contentPadding = PaddingValues(AppSpacing.medium),
                verticalArrangement = Arrangement.spacedBy(AppSpacing.medium),
            ) {
                // The item body is built once per composition and shared by every row.
                val content = MallOrderPanelItemContent(state.orders, onOrderClick, onPay, onCancel, onReview)
                // Keys are order numbers, which must be unique within the list because LazyColumn
                // requires unique keys.
                items(state.orders.size, key = { state.orders[it].orderNo }) { index -> content(this, index) }
                // Composing the footer asks for the next page. Keyed on currentPage, it asks again
                // only after the page changes while the footer stays composed; a failed page shows
                // loadMoreError in its place.
                if (state.hasMore) item {
                    LaunchedEffect(state.currentPage) { onLoadMore() }
                    Text(state.loadMoreError ?: "加载中…", color = OrderHint, style = AppTypography.hint)
                }
            }
        }
    }
}

/**
 * Header: the merchant name, or the order number when there is no merchant. The status prefers the
 * server's statusMessage and falls back to the local label when that is blank.
 */
@Composable
internal fun OrderCard(
    order: Order,
    onClick: () -> Unit,
    onPay: () -> Unit,
    onCancel: () -> Unit,
    onReview: () -> Unit,
) {
    Column(
        Modifier.fillMaxWidth().clip(AppShapes.card).background(OrderCardBg).clickable(onClick = onClick)
            .padding(AppSpacing.medium).testTag("order_card_${order.orderNo}"),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.small),
    ) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text(order.merchant?.name ?: "订单号 ${order.orderNo}", color = TextDark, style = AppTypography.body)
            Text(order.statusMessage.ifBlank { order.status.label() }, color = Gold, style = AppTypography.hint)
        }
        // Every item is drawn inside this card's Column, with no lazy paging.
        order.items.forEach { item ->
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(AppSpacing.small)) {
                AsyncImage(item.image, item.name, Modifier.size(64.dp).clip(AppShapes.card).background(OrderPageBg))
                Column(Modifier.weight(1f)) {
                    Text(item.name, color = TextDark, style = AppTypography.body)
                    // Each item line shows the unit price and quantity. For example, a price of
                    // 12.5 with qty 2 reads "¥12.50 x2", assuming formatYuan gives two decimals.
                    Text("¥${item.unitPrice.formatYuan()} x${item.qty}", color = OrderHint, style = AppTypography.hint)
                }
            }
        }
        Text("实付 ¥${order.total.formatYuan()}", color = TextDark, fontWeight = FontWeight.Bold, modifier = Modifier.align(Alignment.End))
        Row(Modifier.align(Alignment.End), horizontalArrangement = Arrangement.spacedBy(AppSpacing.small)) {
            // Pending payment offers cancel and pay, and pending review offers review. Every other
            // status gets a details button that reuses the card's onClick.
            when (order.status) {
                OrderStatus.PENDING_PAYMENT -> {
                    OrderActionButton("取消订单", false, "order_cancel_${order.orderNo}", onCancel)
                    OrderActionButton("立即支付", true, "order_pay_${order.orderNo}", onPay)
                }
                OrderStatus.PENDING_REVIEW -> OrderActionButton("去评价", true, "order_review_${order.orderNo}", onReview)
                else -> OrderActionButton("查看详情", false, "order_detail_${order.orderNo}", onClick)
            }
        }
    }
}

/**
 * An exhaustive when with no else, so a new OrderStatus constant will not compile until it gets a
 * label.
 */
private fun OrderStatus.label(): String = when (this) {
    OrderStatus.PENDING_PAYMENT -> "待付款"
    OrderStatus.PENDING_SHIPMENT -> "待发货"
    OrderStatus.SHIPPED -> "待收货"
    OrderStatus.PENDING_REVIEW -> "待评价"
    OrderStatus.COMPLETED -> "已完成"
    OrderStatus.REFUNDING -> "退款中"
    OrderStatus.CANCELLED -> "已取消"
}

/**
 * primary picks a gold fill with white text, and any other button gets the page background with
 * dark text.
 */
@Composable
private fun OrderActionButton(label: String, primary: Boolean, tag: String, onClick: () -> Unit) {
    Box(
        Modifier.clip(AppShapes.pill).background(if (primary) Gold else OrderPageBg).clickable(onClick = onClick)
            .padding(horizontal = AppSpacing.medium, vertical = AppSpacing.small).testTag(tag),
    ) { Text(label, color = if (primary) Color.White else TextDark, style = AppTypography.hint) }
}

@Composable
private fun OrderDetailSheet(
    order: Order,
    canApplyAfterSale: Boolean,
    receiptSubmitting: Boolean,
    onDismiss: () -> Unit,
    onPay: () -> Unit,
    onCancel: () -> Unit,
    onConfirmReceipt: () -> Unit,
    onLogistics: () -> Unit,
    onApplyAfterSale: () -> Unit,
    onItemAfterSale: () -> Unit,
) {
    // Dismissing the sheet sends CloseDetail through onDismiss.
    OrderBottomSheet(onDismiss = onDismiss) {
        Column(Modifier.fillMaxWidth().padding(AppSpacing.large), verticalArrangement = Arrangement.spacedBy(AppSpacing.small)) {
            Text(order.statusMessage.ifBlank { order.status.label() }, color = TextDark, fontWeight = FontWeight.Bold, style = AppTypography.sectionTitle)
            order.address?.let { Text("${it.recipient} ${it.phone}  ${it.detail}", color = OrderHint, style = AppTypography.hint) }
            order.items.forEach { Text("${it.name}  ¥${it.unitPrice.formatYuan()} x${it.qty}", color = TextDark, style = AppTypography.body) }
            FulfillmentInfoRow("订单编号", order.orderNo)
            FulfillmentInfoRow("下单时间", order.createdAtText.ifBlank { "-" })
            FulfillmentInfoRow("商品金额", "¥${order.itemsTotal.formatYuan()}")
            // The coupon line always carries a leading minus, even when the deduction is zero.
            FulfillmentInfoRow("优惠券", "-¥${order.couponDeduction.formatYuan()}")
            FulfillmentInfoRow("运费", "¥${order.shippingFee.formatYuan()}")
            FulfillmentInfoRow("实付金额", "¥${order.total.formatYuan()}")
            // The delivery row appears only with a non-blank delivery id. Its title falls back to
            // the generic tracking-number label.
            if (order.deliveryId.isNotBlank()) FulfillmentInfoRow(order.deliveryName.ifBlank { "物流单号" }, order.deliveryId)
            Row(Modifier.align(Alignment.End), horizontalArrangement = Arrangement.spacedBy(AppSpacing.small)) {
                when (order.status) {
                    OrderStatus.PENDING_PAYMENT -> {
                        OrderActionButton("取消订单", false, "detail_cancel", onCancel)
                        OrderActionButton("立即支付", true, "detail_pay", onPay)
                    }
                    OrderStatus.SHIPPED -> {
                        OrderActionButton("查看物流", false, "detail_logistics", onLogistics)
                        // While receiptSubmitting is true, the button shows its busy label and
                        // ignores taps. This guards against a second ConfirmReceipt until the flag
                        // is reset.
                        OrderActionButton(if (receiptSubmitting) "提交中…" else "确认收货", true, "detail_receipt") {
                            if (!receiptSubmitting) onConfirmReceipt()
                        }
                    }
                    else -> Unit
                }
                // The after-sale buttons depend only on canApplyAfterSale, not on the order's
                // status.
                if (canApplyAfterSale) {
                    OrderActionButton("申请退款", false, "detail_refund", onApplyAfterSale)
                    OrderActionButton("商品售后", false, "detail_item_after_sale", onItemAfterSale)
                }
            }
        }
    }
}

/**
 * Taps are turned into events through local state. A card sets pendingConfirmReceiveId, and the
 * effect below sends ConfirmReceive. Invoice URLs are filled by LoadInvoiceUrlsAction and opened
 * in a sheet while the list is non-empty.
 */
@Composable
private fun GoldBarOrderPanel(viewModel: GoldBarOrderListViewModel, onOpenGoldOrder: (String) -> Unit) {
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val pendingConfirmReceiveId = remember { mutableStateOf<Long?>(null) }
    val invoiceUrls = remember { mutableStateOf<List<String>>(emptyList()) }
    // The effect clears the id right after sending. Tapping the same card again sets it anew and
    // sends once more.
    pendingConfirmReceiveId.value?.let { id ->
        LaunchedEffect(id) {
            viewModel.sendEvent(GoldBarOrderListEvent.ConfirmReceive(id))
            pendingConfirmReceiveId.value = null
        }
    }
    Column(Modifier.fillMaxSize()) {
        OrderCenterNumericStatusTabs(
            orderType = OrderCenterType.GOLD,
            selected = state.statusFilter,
            onSelect = { viewModel.sendEvent(GoldBarOrderListEvent.Filter(it)) },
        )
        // The empty action does nothing here, unlike the other panels, which go shopping. Refresh
        // and retry both send Refresh.
        OrderCenterListBody(
            loading = state.loading,
            refreshing = state.refreshing,
            loadingMore = state.loadingMore,
            isEmpty = state.orders.isEmpty(),
            visibleCount = state.orders.size,
            hasMore = state.hasMore,
            error = state.error,
            loadMoreError = state.loadMoreError,
            onEmptyAction = {},
            onRefresh = { viewModel.sendEvent(GoldBarOrderListEvent.Refresh) },
            onLoadMore = { viewModel.sendEvent(GoldBarOrderListEvent.LoadMore) },
            onRetry = { viewModel.sendEvent(GoldBarOrderListEvent.Refresh) },
        ) {
            // Rows are keyed by order id, which must be unique in the list.
            itemsIndexed(state.orders, key = { _, order -> order.id }) { _, order ->
                GoldBarOrderCard(
                    order,
                    { onOpenGoldOrder(order.orderNo) },
                    { pendingConfirmReceiveId.value = order.id },
                    LoadInvoiceUrlsAction(order, invoiceUrls),
                )
            }
        }
    }
    // The invoice sheet is placed after the Column, so it appears over the list. Dismissing it
    // empties the list, which removes the sheet.
    if (invoiceUrls.value.isNotEmpty()) {
        OrderBottomSheet(onDismiss = { invoiceUrls.value = emptyList() }) {
            Column(Modifier.fillMaxWidth().padding(AppSpacing.large), verticalArrangement = Arrangement.spacedBy(AppSpacing.small)) {
                // Each invoice URL is drawn full width, one under another.
                invoiceUrls.value.forEach { url ->
                    AsyncImage(url, "发票", Modifier.fillMaxWidth().clip(AppShapes.card))
                }
            }
        }
    }
}

/**
 * All actions are passed in as lambdas, so this card holds no state of its own.
 */
@Composable
internal fun GoldBarOrderCard(
    order: GoldBarOrder,
    onOpen: () -> Unit,
    onConfirmReceive: () -> Unit,
    onLoadInvoiceUrls: () -> Unit,
) {
    Column(
        Modifier.fillMaxWidth().clip(AppShapes.card).background(OrderCardBg).clickable(onClick = onOpen).padding(AppSpacing.medium),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.small),
    ) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text("订单号 ${order.orderNo}", color = OrderHint, style = AppTypography.hint)
            Text(order.statusName, color = Gold, style = AppTypography.hint)
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(AppSpacing.small)) {
            AsyncImage(order.productImage, order.productName, Modifier.size(64.dp).clip(AppShapes.card).background(OrderPageBg))
            Column(Modifier.weight(1f)) {
                Text(order.productName, color = TextDark, style = AppTypography.body)
                Text("${order.weight}g x${order.quantity}  ${order.createTime}", color = OrderHint, style = AppTypography.hint)
            }
        }
        // payAmount is formatted to two decimals with the default locale, for example 1234.5
        // becomes ¥1234.50.
        Text("¥${"%.2f".format(order.payAmount)}", color = TextDark, fontWeight = FontWeight.Bold, modifier = Modifier.align(Alignment.End))
        Row(Modifier.align(Alignment.End), horizontalArrangement = Arrangement.spacedBy(AppSpacing.small)) {
            // The invoice button needs a non-blank invoice value. The receipt button appears only
            // when the numeric status is exactly 2.
            if (order.invoice.isNotBlank()) OrderActionButton("查看发票", false, "gold_invoice_${order.id}", onLoadInvoiceUrls)
            if (order.status == 2) OrderActionButton("确认收货", true, "gold_receive_${order.id}", onConfirmReceive)
        }
    }
}

/** The flash-sale orders as a page of their own: the flash-sale panel and the detail of one order. */
@Composable
fun OrderFlashScreen(
    viewModel: FlashSaleOrderViewModel,
    onBack: () -> Unit,
    onPay: (String, String) -> Unit,
    onCustomerService: () -> Unit,
    onGoFlashSale: () -> Unit,
) {
    // The open detail is held locally with plain remember, so it is lost on a configuration
    // change.
    var detail by remember { mutableStateOf<FlashSaleOrder?>(null) }
    // Load is sent once per view model instance when this page is entered.
    LaunchedEffect(viewModel) { viewModel.sendEvent(FlashSaleOrderEvent.Load) }
    AppPageScaffold(title = "闪购订单", pagePath = "order/flash", onBack = onBack, containerColor = OrderPageBg) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            // Unlike the flash tab of OrderScreen, this page passes onCustomerService and opens
            // the detail in its own sheet rather than through a navigation callback.
            FlashSaleOrderPanel(
                viewModel = viewModel,
                onPay = onPay,
                onOpenDetail = { detail = it },
                onCustomerService = onCustomerService,
                onEmptyAction = onGoFlashSale,
            )
            detail?.let { order ->
                OrderBottomSheet(onDismiss = { detail = null }) {
                    // The detail body is named by its full package path, since it is not imported
                    // above.
                    com.garderex.userapp.feature.flashsale.FlashSaleOrderDetailContent(order = order, onCustomerService = onCustomerService)
                }
            }
        }
    }
}
