/*
 * Renders the pickup exchange list screen: a top bar, tabs that switch between reservations and
 * orders, and a pull-to-refresh list, all driven by a PickupCheckoutState and caller-supplied
 * callbacks. The screen keeps only two pieces of its own state, the lazy list scroll position and
 * a pending cancellation. Scrolling near the end of the active tab calls that tab's load-more
 * callback, and switching tabs returns to the top. Two dialogs can sit over the content: pickup
 * information for the order matching state.pickupInfoOrderId, and a confirmation that must be
 * accepted before a cancel callback runs.
 */
package com.garderex.userapp.feature.wallet

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.money.formatGramsFixed3
import com.garderex.userapp.core.ui.AppConfirmDialog
import com.garderex.userapp.core.ui.CommonStatusContent
import com.garderex.userapp.core.ui.CommonStatusType
import com.garderex.userapp.core.ui.inferCommonStatusType
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.domain.model.FulfillmentType
import com.garderex.userapp.domain.model.MaterialReservation
import com.garderex.userapp.domain.model.WithdrawOrder
import com.garderex.userapp.feature.order.ShipmentTrackingButton
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.metal_platinum
import userapp.shared.generated.resources.metal_silver
import userapp.shared.generated.resources.shop_gold

/**
 * File-private palette and card shape shared by this screen's composables.
 */
private val ExchangeListBackground = Color(0xFFF7F7F7)

private val ExchangePrimaryText = Color(0xFF222222)

private val ExchangeSecondaryText = Color(0xFF888888)

private val ExchangeTabText = Color(0xFF666666)

private val ExchangeAccent = Color(0xFFF8D459)

private val ExchangePrice = Color(0xFFE84C3D)

private val ExchangeSuccess = Color(0xFF35A853)

private val ExchangeSuccessBackground = Color(0xFFF0F9F1)

private val ExchangeCancelledBackground = Color(0xFFFFE8E8)

private val ExchangeWeightText = Color(0xFFC89B00)

private val ExchangeWeightBackground = Color(0xFFFFF8E5)

private val ExchangeDisabledBackground = Color(0xFFE0E0E0)

private val ExchangeDisabledText = Color(0xFFAAAAAA)

private val ExchangeSkeleton = Color(0xFFECECEC)

private val ExchangeCardShape = RoundedCornerShape(10.dp)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MetalExchangeListScreen(
    state: PickupCheckoutState,
    onBack: () -> Unit,
    onSelectTab: (PickupListTab) -> Unit,
    onRefresh: () -> Unit,
    onLoadMoreReservations: () -> Unit,
    onLoadMoreOrders: () -> Unit,
    onCheckoutReservation: (Long) -> Unit,
    onCheckoutOrder: (Long) -> Unit,
    onCopyExpressNo: (String) -> Unit,
    onCancelReservation: (Long) -> Unit,
    onCancelOrder: (String) -> Unit,
    onOpenPickupInfo: (Long) -> Unit = {},
    onClosePickupInfo: () -> Unit = {},
) {
    // Holds the item the user asked to cancel; the list content receives this holder, and a
    // non-null value shows the confirm dialog below.
    val cancellationState = remember { mutableStateOf<PendingExchangeCancellation?>(null) }
    val listState = rememberLazyListState()
    // Item count, more-pages flag and loading-more flag are all read from whichever tab is
    // selected, so the load-more check only sees the active list.
    val itemCount = when (state.selectedListTab) {
        PickupListTab.RESERVATIONS -> state.reservations.size
        PickupListTab.ORDERS -> state.orders.size
    }
    val hasMore = when (state.selectedListTab) {
        PickupListTab.RESERVATIONS -> state.reservationsHasMore
        PickupListTab.ORDERS -> state.ordersHasMore
    }
    val loadingMore = when (state.selectedListTab) {
        PickupListTab.RESERVATIONS -> state.reservationsLoadingMore
        PickupListTab.ORDERS -> state.ordersLoadingMore
    }
    // Asks for the next page once the list has been scrolled and the last visible item is within three of the end.
    val shouldLoadMoreState = remember(
        listState,
        state.selectedListTab,
        itemCount,
        hasMore,
        state.loading,
        state.refreshing,
        loadingMore,
    ) {
        // The remember keys rebuild this derived state whenever the plain values it captures
        // change; otherwise it would keep testing stale flags and counts.
        derivedStateOf {
            val layoutInfo = listState.layoutInfo
            // -1 when nothing is laid out. With zero items the index test would still pass (-1 >=
            // -3), so the itemCount > 0 check is what blocks it. With 20 items it becomes true
            // once index 17 is visible.
            val lastVisibleIndex = layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
            (listState.firstVisibleItemIndex > 0 || listState.firstVisibleItemScrollOffset > 0) &&
                itemCount > 0 &&
                hasMore &&
                !state.loading &&
                !state.refreshing &&
                !loadingMore &&
                lastVisibleIndex >= layoutInfo.totalItemsCount - 3
        }
    }

    // Keyed on the tab, so a tab switch does not carry over the previous tab's scroll offset,
    // which could otherwise meet the load-more condition at once.
    LaunchedEffect(state.selectedListTab) {
        listState.scrollToItem(0)
    }

    // Reruns only when the derived value or the tab changes, so one transition to true makes one
    // load-more call. A new call needs the value to drop to false, for example while loadingMore
    // is set, and then become true again.
    LaunchedEffect(shouldLoadMoreState.value, state.selectedListTab) {
        if (shouldLoadMoreState.value) {
            when (state.selectedListTab) {
                PickupListTab.RESERVATIONS -> onLoadMoreReservations()
                PickupListTab.ORDERS -> onLoadMoreOrders()
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(ExchangeListBackground),
    ) {
        WalletPageTopBar(
            title = "提货兑换列表",
            pagePath = "metal_exchange_list",
            onBack = onBack,
        )
        ExchangeListTabs(
            tab = state.selectedListTab,
            onSelect = onSelectTab,
        )
        // The refresh indicator follows state.refreshing, so the caller must set and clear that
        // flag around onRefresh.
        PullToRefreshBox(
            isRefreshing = state.refreshing,
            onRefresh = onRefresh,
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
        ) {
            MetalExchangeListContent(
                state = state,
                listState = listState,
                onRefresh = onRefresh,
                onLoadMoreReservations = onLoadMoreReservations,
                onCheckoutReservation = onCheckoutReservation,
                onLoadMoreOrders = onLoadMoreOrders,
                onCheckoutOrder = onCheckoutOrder,
                onCopyExpressNo = onCopyExpressNo,
                onOpenPickupInfo = onOpenPickupInfo,
                cancellationState = cancellationState,
            )
        }
    }
    // The pickup dialog shows only if the id matches a loaded order that canShowPickupInformation
    // accepts. If that order is not in the list, no dialog appears even when the id is set.
    state.orders
        .firstOrNull { order ->
            val pickupInfoOrderId = state.pickupInfoOrderId
            pickupInfoOrderId != null && order.id == pickupInfoOrderId && canShowPickupInformation(order)
        }
        ?.let { order ->
            PickupInformationDialog(
                order = order,
                state = state,
                onClose = onClosePickupInfo,
                onRetry = { onOpenPickupInfo(order.id) },
                onCopyAddress = { it?.let(onCopyExpressNo) },
            )
        }
    // The message text depends on whether a reservation or an order is being cancelled.
    cancellationState.value?.let { cancellation ->
        val title = if (cancellation is PendingExchangeCancellation.Reservation) "确定要取消该预约吗？取消后将无法恢复" else "确定要取消该提货吗？取消后将无法恢复"
        // Confirm sends the reservation's numeric id or the order's orderNo to the matching
        // callback, then clears the pending value. Both dismiss paths only clear it.
        AppConfirmDialog(
            title = "提示",
            message = title,
            confirmText = "确认取消",
            onConfirm = {
                when (cancellation) {
                    is PendingExchangeCancellation.Reservation -> onCancelReservation(cancellation.id)
                    is PendingExchangeCancellation.Order -> onCancelOrder(cancellation.orderNo)
                }
                cancellationState.value = null
            },
            onDismissRequest = { cancellationState.value = null },
            dismissText = "取消",
            onDismiss = { cancellationState.value = null },
        )
    }
}

/*
 * Draws a two-tab bar for the metal exchange list, where the selected tab gets darker
 * medium-weight text and an accent underline. The caller owns which tab is selected and gets told
 * about clicks.
 */
/**
 * The selected tab's list. A cancel tap only records the pending cancellation; the screen's
 * confirm dialog sends it.
 */
@Composable
private fun MetalExchangeListContent(
    state: PickupCheckoutState,
    listState: LazyListState,
    onRefresh: () -> Unit,
    onLoadMoreReservations: () -> Unit,
    onCheckoutReservation: (Long) -> Unit,
    onLoadMoreOrders: () -> Unit,
    onCheckoutOrder: (Long) -> Unit,
    onCopyExpressNo: (String) -> Unit,
    onOpenPickupInfo: (Long) -> Unit,
    cancellationState: MutableState<PendingExchangeCancellation?>,
) {
    when (state.selectedListTab) {
        PickupListTab.RESERVATIONS -> ReservationList(
            state, listState, onRefresh, onLoadMoreReservations, onCheckoutReservation,
        ) { cancellationState.value = PendingExchangeCancellation.Reservation(it) }
        PickupListTab.ORDERS -> PickupOrderList(
            state, listState, onRefresh, onLoadMoreOrders, onCheckoutOrder, onCopyExpressNo,
            { cancellationState.value = PendingExchangeCancellation.Order(it) }, onOpenPickupInfo,
        )
    }
}

/**
 * Holds no state: a click only reports the tapped tab through onSelect, so the highlight moves
 * only once the caller passes that tab back as tab.
 */
@Composable
private fun ExchangeListTabs(
    tab: PickupListTab,
    onSelect: (PickupListTab) -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(40.dp)
            .background(Color.White),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // The order of this list sets the left-to-right order of the tabs.
        val tabs = listOf(PickupListTab.RESERVATIONS to "预约订单", PickupListTab.ORDERS to "提货订单")
        // Each Box takes weight(1f), so the two tabs split the 40dp-high row equally, each getting
        // half its width.
        tabs.forEach { (value, label) ->
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxSize()
                    .clickable { onSelect(value) },
                contentAlignment = Alignment.Center
            ) {
                // A tab is highlighted when tab == value, so with either enum value passed exactly
                // one of the two tabs is highlighted.
                Text(
                    text = label,
                    color = if (tab == value) ExchangePrimaryText else ExchangeTabText,
                    fontWeight = if (tab == value) FontWeight.Medium else FontWeight.Normal,
                    style = AppTypography.body
                )
                // Underline indicator for the selected tab
                if (tab == value) {
                    // Drawn after the Text within the same tab Box, so the bar sits centered at
                    // the tab's bottom edge over the full-height cell.
                    Box(
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .width(40.dp)
                            .height(3.dp)
                            .clip(RoundedCornerShape(2.dp))
                            .background(ExchangeAccent)
                    )
                }
            }
        }
    }
}

/*
 * Renders the two paged lists of the pickup checkout screen, reservations and pickup orders, from
 * one shared PickupCheckoutState. Each list shows exactly one of four views, in a fixed priority,
 * and passes refresh, load-more and per-row actions to callbacks from the caller. The caller also
 * supplies the LazyListState, so the same scroll state is used by the list and by its empty or
 * error views. Both lists use the same loading flag for the first-page skeleton but keep separate
 * error, loading-more and has-more fields.
 */
// Shows a skeleton while the first page loads, a status or empty message when there is no data,
// or a lazy list of reservations followed by a load-more footer.
@Composable
private fun ReservationList(
    state: PickupCheckoutState,
    listState: LazyListState,
    onRefresh: () -> Unit,
    onLoadMore: () -> Unit,
    onCheckout: (Long) -> Unit,
    onCancel: (Long) -> Unit
) {
    // Branches are tried in order: loading, then error, then empty. Each of the first three
    // applies only while the list is empty, so rows already loaded stay visible during a refresh
    // or after a failed reload. For example, loading=true with 5 reservations falls through to the
    // list.
    when {
        state.loading && state.reservations.isEmpty() -> ExchangeListSkeleton()
        state.reservationsError != null && state.reservations.isEmpty() -> ExchangeStatusList(
            listState,
            "预约订单加载失败",
            state.reservationsError,
            onRefresh
        )
        state.reservations.isEmpty() -> ExchangeEmptyList(listState, "暂无预约订单", onRefresh)
        else -> {
            val reservations = state.reservations
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = AppSpacing.medium),
                state = listState,
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // The top gap is its own item, so the 10dp spacedBy gap also applies after it,
                // giving 18dp above the first row.
                item { Spacer(Modifier.height(8.dp)) }
                // Keying rows by id keeps each row's state tied to its reservation when pages are
                // appended or rows are removed. Compose rejects duplicate keys, so ids must be
                // unique in the list.
                items(
                    items = reservations,
                    key = MaterialReservation::id
                ) { reservation ->
                    ReservationOrderCard(reservation, state.submitting, onCheckout, onCancel)
                }
                // The footer is always the last item, even when hasMore is false. It gets the
                // three paging flags and decides what to show from them.
                item {
                    ExchangeListFooter(
                        state.reservationsLoadingMore,
                        state.reservationsLoadMoreError,
                        state.reservationsHasMore,
                        onLoadMore
                    )
                }
            }
        }
    }
}

// Shows a skeleton while the first page loads, a status or empty message when there is no data,
// or a lazy list of pickup orders followed by a load-more footer.
@Composable
private fun PickupOrderList(
    state: PickupCheckoutState,
    listState: LazyListState,
    onRefresh: () -> Unit,
    onLoadMore: () -> Unit,
    onCheckout: (Long) -> Unit,
    onCopyExpressNo: (String) -> Unit,
    onCancel: (String) -> Unit,
    onOpenPickupInfo: (Long) -> Unit
) {
    when {
        state.loading && state.orders.isEmpty() -> ExchangeListSkeleton()
        state.ordersError != null && state.orders.isEmpty() -> ExchangeStatusList(
            listState,
            "提货订单加载失败",
            state.ordersError,
            onRefresh
        )
        // Unlike reservations, order cancellation is passed a String rather than the Long id.
        state.orders.isEmpty() -> ExchangeEmptyList(listState, "暂无提货兑换订单", onRefresh)
        else -> {
            val orders = state.orders
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = AppSpacing.medium),
                state = listState,
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                item { Spacer(Modifier.height(8.dp)) }
                items(
                    items = orders,
                    key = WithdrawOrder::id
                ) { order ->
                    PickupOrderCard(order, state.submitting, onCheckout, onCopyExpressNo, onCancel, onOpenPickupInfo)
                }
                item {
                    ExchangeListFooter(
                        state.ordersLoadingMore,
                        state.ordersLoadMoreError,
                        state.ordersHasMore,
                        onLoadMore
                    )
                }
            }
        }
    }
}

/*
 * Renders one pickup reservation as a card: metal and weight beside a status badge, date lines,
 * any blocked reason, then cancel and checkout buttons. The buttons pass only the reservation id
 * to the caller's callbacks, and both are disabled while submitting is true, so a pending request
 * cannot be repeated.
 */
@Composable
private fun ReservationOrderCard(
    reservation: MaterialReservation,
    submitting: Boolean,
    onCheckout: (Long) -> Unit,
    onCancel: (Long) -> Unit
) {
    // Checkout is enabled when reservationCanGoToWithdraw allows it or the server action is
    // VIEW_ORDER, so a VIEW_ORDER reservation stays clickable even if that helper returns false;
    // submitting overrides both.
    val canCheckout = (reservationCanGoToWithdraw(reservation) || reservation.pickupAction == "VIEW_ORDER") && !submitting
    // Cancel depends only on status equalling 1; every other status leaves it disabled.
    val canCancel = reservation.status == 1 && !submitting
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(ExchangeCardShape)
            .background(Color.White)
            .padding(AppSpacing.medium),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.small)
    ) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            // weight(1f) gives the metal text the leftover width, so the badge keeps its natural
            // size at the right edge.
            MetalAndWeight(reservation.metalType, reservation.reservedWeight, Modifier.weight(1f))
            ReservationStatusBadge(reservation.status)
        }
        // Blank date and timestamp strings render as a dash, so a row never shows an empty value.
        ExchangeInfoLine("预约日期", reservation.reservationDate.ifBlank { "-" })
        ExchangeInfoLine("创建时间", reservation.createdAt.ifBlank { "-" })
        // The blocked-reason line appears only when the server text is non-blank.
        if (reservation.pickupBlockedReason.isNotBlank()) {
            Text(reservation.pickupBlockedReason, color = AppColors.error, style = AppTypography.hint)
        }
        Spacer(modifier = Modifier.height(AppSpacing.tiny))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.fillMaxWidth()) {
            // The test tags include the reservation id, so each card's buttons stay distinct in a
            // list of several reservations.
            ExchangeActionButton(
                "取消预约",
                canCancel,
                false,
                Modifier.weight(1f).testTag("pickup_reservation_cancel_${reservation.id}"),
                { onCancel(reservation.id) }
            )
            // The label follows the pickup action the server reports for this reservation.
            val actionLabel = when (reservation.pickupAction) {
                "CONTINUE_PAYMENT" -> "继续支付"
                "VIEW_ORDER" -> "查看订单"
                else -> "前往提货"
            }
            ExchangeActionButton(
                actionLabel,
                canCheckout,
                true,
                Modifier.weight(1f).testTag("pickup_reservation_checkout_${reservation.id}"),
                { onCheckout(reservation.id) }
            )
        }
    }
}

/*
 * Renders one WithdrawOrder as a white rounded card and holds no state of its own, so each
 * recomposition rebuilds it from the order and the submitting flag. The fulfillment type decides
 * which number row, tracking button and method text appear. Taps never change anything here: they
 * go back to the caller through the callbacks, carrying the express number, the order id or the
 * reservation id.
 */
@Composable
private fun PickupOrderCard(
    order: WithdrawOrder,
    submitting: Boolean,
    onCheckout: (Long) -> Unit,
    onCopyExpressNo: (String) -> Unit,
    onCancel: (String) -> Unit,
    onOpenPickupInfo: (Long) -> Unit
) {
    // The checkout row exists only when statusCode is exactly 0; any other code leaves the card
    // with information rows only.
    val allowCheckout = order.statusCode == 0
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(ExchangeCardShape)
            .background(Color.White)
            .padding(AppSpacing.medium),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.small)
    ) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            // The weight source is weightText when it has non-blank content, otherwise
            // order.weight.formatGrams(); either string then goes through formatGramsFixed3, and
            // the column takes all width not used by the price.
            MetalAndWeight(
                order.metal.code,
                formatGramsFixed3(order.weightText.takeIf { it.isNotBlank() } ?: order.weight.formatGrams()),
                Modifier.weight(1f)
            )
            // A blank realTimePrice shows as "--", giving "金价 ¥--/g" instead of an empty amount.
            Text(
                "金价 ¥${order.realTimePrice.takeIf { it.isNotBlank() } ?: "--"}/g",
                color = ExchangePrice,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.End,
                style = AppTypography.body
            )
        }
        // Computed once and reused by the number row, the tracking button and the fulfillment
        // method text.
        val isDelivery = order.fulfillmentType == FulfillmentType.DELIVERY
        // Delivery orders show the express number or a placeholder while it is blank, and pickup
        // orders show orderNo. The copy action is built only for a delivery order with a non-blank
        // express number, so a pickup order, or one whose express number is still blank, gets a
        // null action.
        ExchangeInfoLine(
            label = if (isDelivery) "快递单号" else "提货单号",
            value = if (isDelivery)
                order.expressNo.ifBlank { "发货后将在此处显示快递单号" }
            else order.orderNo,
            onClick = order.expressNo.takeIf { isDelivery && it.isNotBlank() }?.let { { onCopyExpressNo(it) } }
        )
        // The tracking button gets the fixed "PLATE_EXCHANGE" source, the numeric order id as a
        // string, and the express number, which may still be blank.
        if (isDelivery) ShipmentTrackingButton("PLATE_EXCHANGE", order.id.toString(), order.expressNo)
        // A blank creation time shows "-".
        ExchangeInfoLine("创建时间", order.createdAtText.ifBlank { "-" })
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(AppSpacing.small),
            verticalAlignment = Alignment.Top
        ) {
            Text(
                "提货方式",
                color = ExchangeSecondaryText,
                style = AppTypography.body,
                modifier = Modifier.weight(1f)
            )
            // With weights 1f and 2f the label takes a third of the row and this group two thirds.
            // Its items align to the end and wrap onto a new line when the method text and the
            // info label do not fit side by side.
            FlowRow(
                modifier = Modifier.weight(2f),
                horizontalArrangement = Arrangement.spacedBy(
                    AppSpacing.small,
                    Alignment.End
                )
            ) {
                Text(
                    if (isDelivery) "邮寄" else "自提",
                    color = ExchangePrimaryText,
                    style = AppTypography.body
                )
                // The info label appears only when pickupInformationLabel returns non-null. It
                // responds to taps only when canShowPickupInformation also allows it, and its test
                // tag includes the order id.
                pickupInformationLabel(order)?.let { label ->
                    Text(
                        label,
                        color = AppColors.textGold,
                        style = AppTypography.hint,
                        modifier = Modifier
                            .testTag("pickup_information_${order.id}")
                            .then(if (canShowPickupInformation(order)) {
                                Modifier.clickable { onOpenPickupInfo(order.id) }
                            } else Modifier)
                    )
                }
            }
        }
        if (allowCheckout) {
            Spacer(Modifier.height(AppSpacing.tiny))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                ExchangeActionButton(
                    "取消提货",
                    !submitting,
                    false,
                    Modifier.weight(1f).testTag("pickup_order_cancel_${order.id}"),
                    { onCancel(order.orderNo) }
                )
                if (allowCheckout) {
                    // The button is disabled while a submission is running or when the order has
                    // no reservation id.
                    val canCheckout = order.reservationId != null && !submitting
                    ExchangeActionButton(
                        text = "前往提货",
                        enabled = canCheckout,
                        primary = true,
                        modifier = Modifier.weight(1f)
                    ) {
                        // The callback receives the reservation id, not the order id.
                        order.reservationId?.let(onCheckout)
                    }
                }
            }
        }
    }
}

/*
 * Private stateless composables that draw parts of a wallet metal-exchange list entry: a metal
 * icon, name and weight tag row, a reservation status badge, and a label/value info line. They
 * share the file-private colour palette below and the app's spacing, shape and typography tokens.
 * Each one renders only from its parameters.
 */
/**
 * metalType goes to both metalIcon and exchangeMetalName, so both must accept the same set of
 * codes.
 */
@Composable
private fun MetalAndWeight(
    metalType: Int,
    weight: String,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no content description because the metal name text right after it carries
        // the meaning.
        Image(
            painter = painterResource(metalIcon(metalType)),
            contentDescription = null,
            modifier = Modifier.size(16.dp),
        )
        Spacer(Modifier.width(AppSpacing.small))
        Text(
            text = exchangeMetalName(metalType),
            color = ExchangePrimaryText,
            style = AppTypography.body,
            fontWeight = FontWeight.Medium,
        )
        Spacer(Modifier.width(AppSpacing.compact))
        // The weight string is shown exactly as passed, with no number formatting; for example
        // "10.5" shows as "克重:10.5g".
        Text(
            text = "克重:${weight}g",
            modifier = Modifier
                .clip(AppShapes.tag)
                .background(ExchangeWeightBackground)
                .padding(horizontal = AppSpacing.compact, vertical = AppSpacing.micro),
            color = ExchangeWeightText,
            style = AppTypography.assistLabel,
        )
    }
}

@Composable
private fun ReservationStatusBadge(status: Int) {
    // Label plus (text colour, background colour) for each reservation status.
    val (label, colors) = when (status) {
        1 -> "已预约" to (ExchangeWeightText to ExchangeWeightBackground)
        2 -> "已完成" to (ExchangeSuccess to ExchangeSuccessBackground)
        3 -> "已取消" to (ExchangePrice to ExchangeCancelledBackground)
        else -> "未知状态" to (ExchangeTabText to ExchangeSkeleton)
    }
    // Clip comes before background so the fill takes the tag shape, and padding comes after so the
    // fill extends around the text.
    Text(
        text = label,
        modifier = Modifier
            .clip(AppShapes.tag)
            .background(colors.second)
            .padding(horizontal = AppSpacing.small, vertical = AppSpacing.tiny),
        color = colors.first,
        style = AppTypography.hint,
    )
}

/**
 * Draws a fixed 22dp row with a secondary-coloured label on the left and the value pushed to the
 * right edge.
 */
@Composable
private fun ExchangeInfoLine(
    label: String,
    value: String,
    valueMedium: Boolean = false,
    onClick: (() -> Unit)? = null,
) {
    // Wrapping an empty Modifier in then leaves the row with no click handling or ripple when
    // onClick is null.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(22.dp)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            color = ExchangeSecondaryText,
            style = AppTypography.hint,
        )
        Spacer(Modifier.width(AppSpacing.medium))
        // weight(1f) gives the value all width left after the label and spacer; a single
        // end-aligned line with ellipsis keeps long values inside the fixed row height.
        Text(
            text = value,
            modifier = Modifier.weight(1f),
            color = Color(0xFF333333),
            style = AppTypography.hint,
            fontWeight = if (valueMedium) FontWeight.Medium else FontWeight.Normal,
            textAlign = TextAlign.End,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}

/*
 * Draws the pieces of the metal exchange list: a pill-shaped action button, a placeholder skeleton
 * of three cards, and a full-screen status view with a retry action. The button and skeleton share
 * the private colour and shape constants above, so changing one constant restyles both. None of
 * these composables keep state; the caller chooses which one to show and supplies every callback.
 */
@Composable
private fun ExchangeActionButton(
    text: String,
    enabled: Boolean,
    primary: Boolean,
    modifier: Modifier,
    onClick: () -> Unit
) {
    // Primary buttons switch between the accent and the disabled background by enabled.
    // Non-primary buttons get the same light background either way, so only textColor marks them
    // disabled. Example: primary=false with enabled=false falls to the third branch, which paints
    // the same colour as else.
    val backgroundColor = when {
        primary && enabled -> ExchangeAccent
        primary -> ExchangeDisabledBackground
        !enabled -> Color(0xFFF7F7F7)
        else -> Color(0xFFF7F7F7)
    }
    val textColor = if (enabled) ExchangePrimaryText else ExchangeDisabledText
    // Clip comes before background and clickable, so the fill and the touch ripple both follow the
    // pill outline. With enabled false, clickable ignores taps, so onClick never runs.
    Box(
        modifier = modifier
            .height(36.dp)
            .clip(AppShapes.pill)
            .background(backgroundColor)
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            color = textColor,
            style = AppTypography.body,
            fontWeight = FontWeight.Medium
        )
    }
}

@Composable
private fun ExchangeListSkeleton() {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = AppSpacing.medium, vertical = AppSpacing.medium),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // Each of the three 150 dp cards holds a title bar at 55% width, two full-width lines and
        // a 36 dp pill the height of ExchangeActionButton.
        repeat(3) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(150.dp)
                    .clip(ExchangeCardShape)
                    .background(Color.White)
                    .padding(AppSpacing.medium),
                verticalArrangement = Arrangement.spacedBy(AppSpacing.medium)
            ) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth(0.55f)
                        .height(20.dp)
                        .clip(AppShapes.tag)
                        .background(ExchangeSkeleton)
                )
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(18.dp)
                        .clip(AppShapes.tag)
                        .background(ExchangeSkeleton)
                )
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(18.dp)
                        .clip(AppShapes.tag)
                        .background(ExchangeSkeleton)
                )
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(36.dp)
                        .clip(AppShapes.pill)
                        .background(ExchangeSkeleton)
                )
            }
        }
    }
}

@Composable
private fun ExchangeStatusList(
    state: LazyListState,
    title: String,
    description: String,
    onRefresh: () -> Unit
) {
    // The status view sits in a lazy list so the caller's LazyListState drives its scrolling.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = state
    ) {
        item {
            // inferCommonStatusType derives the status type from the title and description text,
            // so callers pick the look only through those strings. fillParentMaxSize needs the
            // LazyColumn item scope and stretches this single item to the list's viewport. The
            // retry action calls onRefresh.
            CommonStatusContent(
                type = inferCommonStatusType(title, description),
                title = title,
                description = description,
                actionLabel = "重新加载",
                onAction = onRefresh,
                modifier = Modifier.fillParentMaxSize()
            )
        }
    }
}

/*
 * Renders parts of a paged metal-exchange list. The empty state is a single full-size item inside
 * a LazyColumn bound to the caller's LazyListState. The footer has a fixed height and shows
 * loading, error or end-of-data text. Small helpers decide whether a reservation's pickup action
 * allows going to withdrawal, and map a metal type code to an icon and a display name.
 */
@Composable
private fun ExchangeEmptyList(
    listState: LazyListState,
    title: String,
    onRefresh: () -> Unit,
) {
    // Keeping the empty state inside a LazyColumn with the shared listState means the caller still
    // owns the scroll state when there are no rows.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = listState,
    ) {
        item {
            // fillParentMaxSize makes the single item take the whole list viewport instead of only
            // its own height.
            CommonStatusContent(
                type = CommonStatusType.EMPTY,
                onAction = onRefresh,
                modifier = Modifier.fillParentMaxSize(),
                title = title,
                actionLabel = "刷新",
            )
        }
    }
}

@Composable
private fun ExchangeListFooter(
    loadingMore: Boolean,
    loadMoreError: String?,
    hasMore: Boolean,
    onLoadMore: () -> Unit,
) {
    Box(
        modifier = Modifier.fillMaxWidth().height(48.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Branch order sets priority: loading hides any error, and an error hides the end marker.
        // When hasMore is true and there is no loading or error, the box is empty but still takes
        // 48dp.
        when {
            loadingMore ->
                Text(
                    text = "加载中...",
                    color = ExchangeSecondaryText,
                    style = AppTypography.hint,
                )

            // Only the error state is clickable, and a tap retries through onLoadMore.
            loadMoreError != null ->
                Text(
                    text = "加载失败，点击重试",
                    color = ExchangeTabText,
                    style = AppTypography.hint,
                    modifier = Modifier.clickable(onClick = onLoadMore),
                )

            !hasMore ->
                Text(
                    text = "没有更多了",
                    color = ExchangeSecondaryText,
                    style = AppTypography.hint,
                )
        }
    }
}

/**
 * Any other pickupAction value, including null, returns false.
 */
fun reservationCanGoToWithdraw(reservation: MaterialReservation): Boolean =
    reservation.pickupAction == "CREATE_ORDER" || reservation.pickupAction == "CONTINUE_PAYMENT"

/**
 * Code 2 gives platinum and 3 gives silver. Every other code falls back to the gold icon.
 */
private fun metalIcon(metalType: Int): DrawableResource =
    when (metalType) {
        2 -> Res.drawable.metal_platinum
        3 -> Res.drawable.metal_silver
        else -> Res.drawable.shop_gold
    }

/**
 * Uses the same code mapping as metalIcon, so a change to one needs the same change to the other
 * to keep the name and icon matching.
 */
private fun exchangeMetalName(metalType: Int): String =
    when (metalType) {
        2 -> "铂金"
        3 -> "白银"
        else -> "黄金"
    }
