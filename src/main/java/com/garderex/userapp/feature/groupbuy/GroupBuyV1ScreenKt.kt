/*
 * Runs the group-buy flow as one composable that turns a view model's state into pages, sheets and
 * dialogs, and sends every user action back through a single dispatch function. On the first
 * launch it sends an Open event, then collects one-shot effects and passes them to
 * handleGroupBuyEffect with callbacks that set local sheet flags. Effects keyed on state do the
 * background work: resume and foreground queries, payment polling, refreshing an order while its
 * exit is pending, an exit countdown and paging at the end of a list. Local sheet flags are keyed
 * to the page, so they reset whenever the page changes.
 */
package com.garderex.userapp.feature.groupbuy

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.ScaffoldDefaults
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garderex.userapp.core.platform.AlipayPayment
import com.garderex.userapp.core.platform.AppLifecycle
import com.garderex.userapp.core.platform.AppLifecycleState
import com.garderex.userapp.core.platform.YikeCashierLauncher
import com.garderex.userapp.core.ui.AppConfirmDialog
import com.garderex.userapp.core.ui.ZoomableImagePreviewDialog
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.feature.order.OrderPayPasswordSheet
import com.garderex.userapp.feature.share.ProductShareData
import com.garderex.userapp.feature.wallet.AgreementSheet
import kotlin.reflect.KFunction1
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first

@Composable
fun GroupBuyV1Screen(
    alipayPayment: AlipayPayment,
    onBack: () -> Unit,
    onLogin: () -> Unit,
    onManageAddresses: () -> Unit,
    onIdentityVerification: () -> Unit,
    onShare: (ProductShareData) -> Unit,
    activityId: Long? = null,
    orderNo: String? = null,
    showOrders: Boolean = false,
    openCheckout: Boolean = false,
    showHeader: Boolean = true,
    isVisible: Boolean = true,
    onOpenActivity: ((Long) -> Unit)? = null,
    onOpenOrders: (() -> Unit)? = null,
    onOpenOrder: ((String) -> Unit)? = null,
    selectedAddressId: Long? = null,
    onSelectedAddressConsumed: () -> Unit = {},
) {
    // The key joins the navigation arguments, so each distinct combination gets its own view
    // model; for example, activityId 7 with defaults gives "groupBuyV1-7-null-false-true".
    // openCheckout is not part of the key.
    val viewModel: GroupBuyV1ViewModel = rememberGroupBuyViewModel("groupBuyV1-$activityId-$orderNo-$showOrders-$showHeader")
    val uiStateHolder = viewModel.uiState.collectAsStateWithLifecycle()
    val uiState by uiStateHolder
    val dispatch: (GroupBuyV1Event) -> Unit = viewModel::sendEvent
    val listState = rememberLazyListState()
    val snackbarHostState = remember { SnackbarHostState() }
    val cashierLauncher = remember { YikeCashierLauncher() }
    // Keyed on page and order number, so switching either drops an open password sheet.
    var showPayPassword by remember(uiState.page, uiState.order?.no) { mutableStateOf(false) }
    // Keyed on page only, so leaving a page closes the zoom preview, quantity sheet and calendar.
    var zoomImage by remember(uiState.page) { mutableStateOf<String?>(null) }
    var showQuantitySheet by remember(uiState.page) { mutableStateOf(false) }
    var showCalendarSheet by remember(uiState.page) { mutableStateOf(false) }
    val currentOnLogin = rememberUpdatedState(onLogin)
    val currentOnBack = rememberUpdatedState(onBack)
    val currentOnIdentityVerification = rememberUpdatedState(onIdentityVerification)
    val currentOnSelectedAddressConsumed by rememberUpdatedState(onSelectedAddressConsumed)
    // The effect collector is launched once, so these wrappers let it always call the current
    // lambdas.
    val requestQuantitySheet = rememberUpdatedState { showQuantitySheet = true }
    val requestPayPassword = rememberUpdatedState { showPayPassword = true }
    // Keyed only on the view model, so Open is sent once per instance and effect collection lasts
    // as long as that instance.
    LaunchedEffect(viewModel) {
        dispatch(GroupBuyV1Event.Open(activityId, orderNo, showOrders, openCheckout))
        viewModel.effect.collect(
            GroupBuyV1EffectCollector(
                dispatch,
                snackbarHostState,
                alipayPayment,
                cashierLauncher,
                currentOnBack,
                currentOnLogin,
                currentOnIdentityVerification,
                requestQuantitySheet,
                requestPayPassword
            )
        )
    }
    LaunchedEffect(viewModel, selectedAddressId) {
        val id = selectedAddressId ?: return@LaunchedEffect
        // Waits until no load is running before applying an address chosen elsewhere, then reports
        // it consumed so it is not applied again. A null id does nothing.
        viewModel.uiState.first { !it.busy }
        dispatch(GroupBuyV1Event.SelectAddress(id))
        currentOnSelectedAddressConsumed()
    }
    val activity = uiState.activity
    // The clock is shifted by the server offset, so status follows server time; the status is null
    // while no activity is loaded.
    val activityStatus = activity?.let { groupBuyActivityStatus(it, rememberGroupBuyNow(uiState.serverOffsetMillis)) }
    // Holds the last status seen while not busy, and resets when the activity id changes.
    var visibleStatus by remember(uiState.activity?.id) { mutableStateOf(activityStatus) }
    // Reloads once the activity switches from "not started" to "signing up".
    LaunchedEffect(activityStatus, uiState.busy) {
        // Because busy is a key, a status change that happens during a load is checked again once
        // the load ends, and is not missed.
        if (uiState.busy) return@LaunchedEffect
        if (visibleStatus == "未开始" && activityStatus == "报名中") dispatch(GroupBuyV1Event.Refresh)
        visibleStatus = activityStatus
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(viewModel, lifecycleOwner, isVisible) {
        // Reads showPayPassword at event time, so resuming while the password sheet is open sends
        // no query.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME && isVisible && !showPayPassword) dispatch(GroupBuyV1Event.Query())
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    LaunchedEffect(viewModel, isVisible) {
        if (!isVisible) return@LaunchedEffect
        val current = viewModel.currentState
        // Without a header (embedded use), becoming visible sends Foreground unless a list load,
        // refresh or page load is already running.
        if (!showHeader && !current.listLoading && !current.listRefreshing && !current.listLoadingMore) dispatch(
            GroupBuyV1Event.Foreground
        )
        // Starts as null so the first emitted state is not taken as a change; for example,
        // BACKGROUND then FOREGROUND dispatches, but a first FOREGROUND alone does not.
        var lastLifecycleState: AppLifecycleState? = null
        AppLifecycle.state.collect { lifecycleState ->
            if (lastLifecycleState != null && lastLifecycleState != lifecycleState &&
                lifecycleState == AppLifecycleState.FOREGROUND && !showPayPassword
            ) dispatch(GroupBuyV1Event.Foreground)
            lastLifecycleState = lifecycleState
        }
    }
    // Polls the payment result while a payment is pending on the checkout page.
    LaunchedEffect(uiState.pending, uiState.page, isVisible) {
        if (!isVisible || uiState.pending.isBlank() || uiState.page != "checkout") return@LaunchedEffect
        // Up to 24 queries 5 seconds apart, about two minutes; a change in pending, page or
        // visibility cancels and restarts the loop.
        repeat(24) {
            delay(5_000)
            dispatch(GroupBuyV1Event.Query())
        }
    }
    // Keeps refreshing an order whose exit is still pending.
    LaunchedEffect(uiState.order?.no, uiState.order?.closeReason, uiState.page, isVisible) {
        if (!isVisible || uiState.page != "order") return@LaunchedEffect
        if (uiState.order?.closeReason != "USER_EXIT_PENDING") return@LaunchedEffect
        // Runs until a key changes, for example the close reason moves on or the page is left,
        // which cancels the loop.
        while (true) {
            delay(10_000)
            dispatch(GroupBuyV1Event.Refresh)
        }
    }
    LaunchedEffect(uiState.confirm) {
        if (uiState.confirm != "EXIT") return@LaunchedEffect
        // Three ticks one second apart while the exit confirmation is showing; closing it cancels
        // the remaining ticks.
        repeat(3) {
            delay(1_000)
            dispatch(GroupBuyV1Event.ExitTick)
        }
    }
    // Changing page, tab or status filter scrolls back to the top.
    LaunchedEffect(uiState.page, uiState.activityTab, uiState.status) { listState.scrollToItem(0) }
    // Counts activities on the activities page and orders on every other page.
    val listSize = if (uiState.page == "activities") uiState.activities.size else uiState.orders.size
    // Keyed on uiState so the derived value is rebuilt with the current listSize and loading flag.
    // With 10 items and a last visible index of 9 it is true; the listSize guard stops the default
    // index 0 from matching an empty list.
    val endReached by remember(listState, uiState) {
        derivedStateOf {
            val last = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
            listSize > 0 && !uiState.listLoadingMore && last >= listState.layoutInfo.totalItemsCount - 1
        }
    }
    LaunchedEffect(endReached, isVisible) {
        // Fires when endReached turns true, only on the two list pages and only while visible.
        if (isVisible && uiState.page in listOf("activities", "orders") && endReached) dispatch(GroupBuyV1Event.More)
    }
    // Uses outside navigation when given; otherwise switches to the orders page inside this
    // screen.
    val openOrders = onOpenOrders ?: { dispatch(GroupBuyV1Event.Orders()) }
    // On the orders page a refresh reloads the list through Orders rather than Refresh.
    val onRefresh = {
        if (uiState.page == "orders") dispatch(GroupBuyV1Event.Orders()) else dispatch(GroupBuyV1Event.Refresh)
    }
    // The checkout title depends on which payment stage the order is in.
    val title = when (uiState.page) {
        "activity" -> "买金团购详情"
        "orders" -> "团购订单"
        "order" -> "团购订单详情"
        "fulfillment" -> "团购履约"
        "checkout" -> when (uiState.order?.status) {
            "DEPOSIT_PENDING" -> "团购定金"
            "SHIPPING_PAYMENT_PENDING" -> "团购履约"
            else -> "团购尾款"
        }

        else -> "买金团购"
    }
    // Shipping payment at checkout uses the fulfillment background.
    val backgroundPage =
        if (uiState.page == "checkout" && uiState.order?.status == "SHIPPING_PAYMENT_PENDING") "fulfillment"
        else uiState.page
    Box(
        Modifier
            .fillMaxSize()
            .drawWithCache {
                // The brush is built in the cache block, so ordinary redraws reuse it instead of
                // rebuilding it each frame.
                val brush = groupBuyPageBrush(backgroundPage, size)
                onDrawBehind { drawRect(brush) }
            }
    ) {
        // The snackbar host is hidden while the quantity sheet is open, because that sheet
        // receives the same host state. Without a header, content insets are zero.
        Scaffold(
            topBar = {
                if (showHeader) groupBuyV1Content(true, title, dispatch, uiStateHolder, onShare)
            },
            bottomBar = { actionButtons(uiStateHolder, dispatch) { onPayClick(uiStateHolder, dispatch) } },
            snackbarHost = { if (!showQuantitySheet) SnackbarHost(snackbarHostState) },
            containerColor = Color.Transparent,
            contentWindowInsets = if (showHeader) ScaffoldDefaults.contentWindowInsets else WindowInsets(0, 0, 0, 0),
        ) { padding ->
            GroupBuyV1Content(
                uiState = uiStateHolder,
                listState = listState,
                listSize = listSize,
                dispatch = dispatch,
                onManageAddresses = onManageAddresses,
                onOpenActivity = onOpenActivity,
                onOpenOrders = openOrders,
                onOpenOrder = onOpenOrder,
                onRefresh = onRefresh,
                onOpenCalendar = { showCalendarSheet = true },
                onOpenZoom = { zoomImage = it },
                modifier = Modifier.padding(padding),
            )
        }
        if (showQuantitySheet) {
            // Confirming the quantity sends Join.
            GroupBuyQuantitySheet(
                uiState,
                dispatch,
                snackbarHostState,
                { showQuantitySheet = false },
                { dispatch(GroupBuyV1Event.Join) })
        }
        // Shown only on checkout. Confirm is ignored while busy, and the sheet closes before the
        // password is sent.
        if (showPayPassword && uiState.page == "checkout") OrderPayPasswordSheet(
            uiState.busy,
            onDismiss = { showPayPassword = false },
            onSubmit = { password ->
                if (!uiState.busy) {
                    showPayPassword = false
                    dispatch(GroupBuyV1Event.Pay(password))
                }
            })
        // "ANTI_FRAUD" selects the anti-fraud text with a fixed title; any other non-blank value
        // shows the loaded agreement. Accept is enabled only when text is loaded and there is no
        // error. Retry sends Refresh, and dismiss clears the sheet by opening an empty name.
        if (uiState.agreementSheet.isNotBlank()) {
            val antiFraud = uiState.agreementSheet == "ANTI_FRAUD"
            val agreementHtml = if (antiFraud) uiState.antiFraudHtml else uiState.agreementHtml
            AgreementSheet(
                if (antiFraud) "反诈安全协议" else uiState.agreementTitle,
                agreementHtml,
                false,
                uiState.agreementError.takeIf { it.isNotBlank() },
                { dispatch(GroupBuyV1Event.Refresh) },
                agreementHtml.isNotBlank() && uiState.agreementError.isBlank(),
                onConfirm = { dispatch(GroupBuyV1Event.AcceptAgreement) },
                onDismiss = { dispatch(GroupBuyV1Event.OpenAgreement("")) }
            )
        }
        // Picking a date closes the calendar before the selection is sent.
        if (showCalendarSheet) GroupBuyPickupCalendar(
            uiState,
            { dispatch(GroupBuyV1Event.LoadPickupDates) },
            { showCalendarSheet = false },
            { date ->
                showCalendarSheet = false
                dispatch(GroupBuyV1Event.Select(uiState.selection.copy(date = date)))
            })
        // A blank image address shows nothing; dismissing clears the preview.
        zoomImage?.takeIf { it.isNotBlank() }
            ?.let { ZoomableImagePreviewDialog(listOf(it), 0, { zoomImage = null }) }
        // Both answers are sent as IdentityPrompt events, so the view model decides what follows.
        if (uiState.showIdentityPrompt) AppConfirmDialog(
            "温馨提示",
            "请先完成实名认证后再继续团购",
            "去实名",
            { dispatch(GroupBuyV1Event.IdentityPrompt(true)) },
            { dispatch(GroupBuyV1Event.IdentityPrompt(false)) },
            dismissText = "暂不",
            onDismiss = { dispatch(GroupBuyV1Event.IdentityPrompt(false)) })
        // Composed last, so it is drawn above the other content in the Box.
        GroupBuyConfirmDialog(uiState, dispatch)
    }
}

/*
 * Renders one group buy page from a single state snapshot. The page string in GroupBuyV1State
 * picks either a list page with its header or a single detail item. User actions become
 * GroupBuyV1Event values sent to onEvent, unless the caller supplied a direct click handler. A
 * refresh container wraps a lazy list whose rows are stacked in a fixed order: empty state,
 * progress, error, page content, then load-more. The list scroll state and the activity and
 * fulfillment states belong to the caller and are only passed through.
 */

// Page content of the group buy screen: the header, the refresh container and the lazy list
// of the current page.
@Composable
private fun GroupBuyV1Content(
    uiState: State<GroupBuyV1State>,
    listState: LazyListState,
    listSize: Int,
    dispatch: (GroupBuyV1Event) -> Unit,
    onManageAddresses: () -> Unit,
    onOpenActivity: ((Long) -> Unit)?,
    onOpenOrders: () -> Unit,
    onOpenOrder: ((String) -> Unit)?,
    onRefresh: () -> Unit,
    onOpenCalendar: () -> Unit,
    onOpenZoom: (String?) -> Unit,
    modifier: Modifier,
) {
    val screenState = uiState
    val onEvent = dispatch
    // The header sits above the refresh container, which takes all remaining height through
    // weight(1f).
    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Only the two list pages get a header. The detail pages "activity", "order", "checkout"
        // and "fulfillment" show none.
        if (screenState.value.page == "activities") {
            GroupBuyActivityHeader(state = screenState.value, send = onEvent, onOrders = onOpenOrders)
        }
        // Unlike the activity header, the order header gets no extra action callback.
        if (screenState.value.page == "orders") {
            GroupBuyOrderHeader(state = screenState.value, send = onEvent)
        }
        // This is true only for "activities" and "orders". Pulling sends PullRefresh, while the
        // error retry below sends Refresh.
        val isListPage = screenState.value.page in listOf("activities", "orders")
        val isRefreshing = screenState.value.listRefreshing
        GroupBuyRefreshContainer(
            enabled = isListPage,
            refreshing = isRefreshing,
            onRefresh = { onEvent(GroupBuyV1Event.PullRefresh) },
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
        ) {
            // The empty state needs both a list page and an empty result from isGroupBuyListEmpty
            // with listSize. Detail pages never show it.
            val showEmptyState = isListPage && screenState.value.isGroupBuyListEmpty(listSize)
            // When the empty state shows, the bottom padding drops to none. The fillParentMaxSize
            // item then fills exactly the viewport instead of overflowing by AppSpacing.large.
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                state = listState,
                contentPadding = PaddingValues(bottom = if (showEmptyState) AppSpacing.none else AppSpacing.large),
            ) {
                if (showEmptyState) {
                    item {
                        GroupBuyListEmpty(state = screenState.value, modifier = Modifier.fillParentMaxSize())
                    }
                }
                // These row checks are independent, so the spinner can appear together with the
                // empty state and the error row. Either busy or listLoading is enough to show it.
                if (screenState.value.busy || screenState.value.listLoading) {
                    item {
                        Row(
                            modifier = Modifier.fillMaxWidth().padding(all = AppSpacing.large),
                            horizontalArrangement = Arrangement.Center,
                        ) {
                            CircularProgressIndicator()
                        }
                    }
                }
                // A blank error string hides the row. Tapping retry emits Refresh.
                if (screenState.value.error.isNotBlank()) {
                    item {
                        GroupBuyError(screenState.value.error, onRefresh)
                    }
                }
                // Without a click handler, opening an entry goes through the screen events.
                when (screenState.value.page) {
                    "activities" -> groupBuyActivities(
                        state = screenState.value,
                        onActivity = onOpenActivity ?: { onEvent(GroupBuyV1Event.Activity(it)) },
                    )
                    "activity" -> item { ActivityDetailItem(screenState, onEvent, onOpenZoom) }
                    "orders" -> groupBuyOrders(
                        state = screenState.value,
                        onOrder = onOpenOrder ?: { onEvent(GroupBuyV1Event.Order(it)) },
                    )
                    "order" -> item { OrderDetailItem(screenState, onEvent) }
                    "checkout" -> item { CheckoutItem(screenState, onEvent) { onPayClick(screenState, onEvent) } }
                    "fulfillment" -> item { FulfillmentItem(screenState, onEvent, onManageAddresses, onOpenCalendar) }
                }
                // The load-more row is always appended last on list pages, after any empty,
                // spinner and error rows.
                if (isListPage) {
                    item { ListFooterItem(screenState, onEvent, listSize) }
                }
            }
        }
    }
}

/*
 * Thin item wrappers read a shared GroupBuyV1State holder and hand its current value and the event
 * callback to a section composable. Sheet visibility lives in MutableState holders passed in by
 * the caller. The wrappers and the two plain handlers flip those flags, then send GroupBuyV1Event
 * values through onEvent.
 */

// Lazy list item content of the group buy screen: activity detail, order detail, checkout,
// fulfillment and list footer, plus the pay and pickup date callbacks.
@Composable
private fun LazyItemScope.ActivityDetailItem(
    state: State<GroupBuyV1State>,
    onEvent: (GroupBuyV1Event) -> Unit,
    onOpenZoom: (String?) -> Unit,
) {
    // Reading state.value during composition makes this item recompose whenever the state holder
    // changes.
    val current = state.value
    // Reads the activity when tapped, so the latest image is shown.
    val openImage = remember(onOpenZoom, state) {
        {
            // If the activity or its image is null, this passes null rather than opening anything.
            onOpenZoom(state.value.activity?.image)
        }
    }
    GroupBuyActivityDetail(
        state = current,
        send = onEvent,
        onImage = openImage,
    )
}

@Composable
private fun LazyItemScope.OrderDetailItem(
    state: State<GroupBuyV1State>,
    onEvent: (GroupBuyV1Event) -> Unit,
) {
    GroupBuyOrderDetail(
        state = state.value,
        send = onEvent,
    )
}

@Composable
private fun LazyItemScope.CheckoutItem(
    state: State<GroupBuyV1State>,
    onEvent: (GroupBuyV1Event) -> Unit,
    onPay: () -> Unit,
) {
    val current = state.value
    GroupBuyCheckout(
        state = current,
        send = onEvent,
        onPay = onPay,
    )
}

@Composable
private fun LazyItemScope.FulfillmentItem(
    state: State<GroupBuyV1State>,
    onEvent: (GroupBuyV1Event) -> Unit,
    onManageAddresses: () -> Unit,
    onOpenCalendar: () -> Unit,
) {
    val current = state.value
    // Keyed on the opener and onEvent, so one lambda instance survives recompositions until
    // either of those changes.
    val openPickupSheet = remember(onOpenCalendar, onEvent) {
        {
            // The sheet is opened before LoadPickupDates is sent, so the dates arrive while the
            // sheet is already showing.
            onOpenCalendar()
            onEvent(GroupBuyV1Event.LoadPickupDates)
        }
    }
    GroupBuyFulfillment(
        state = current,
        send = onEvent,
        onManageAddresses = onManageAddresses,
        onDate = openPickupSheet,
    )
}

@Composable
private fun LazyItemScope.ListFooterItem(
    state: State<GroupBuyV1State>,
    onEvent: (GroupBuyV1Event) -> Unit,
    count: Int,
) {
    GroupBuyListFooter(
        state = state.value,
        send = onEvent,
        count = count,
    )
}

// Pays only when nothing is in progress or pending.
private fun onPayRequested(
    onEvent: (GroupBuyV1Event) -> Unit,
    state: State<GroupBuyV1State>,
    paySheetOpen: MutableState<Boolean>,
    method: String,
) {
    // When busy is true or pending has entries, nothing happens: the pay sheet stays open and no
    // Pay event is sent.
    if (!state.value.busy && state.value.pending.isEmpty()) {
        paySheetOpen.value = false
        onEvent(GroupBuyV1Event.Pay(method))
    }
}

private fun onPickupDateSelected(
    onEvent: (GroupBuyV1Event) -> Unit,
    pickupSheetOpen: MutableState<Boolean>,
    state: State<GroupBuyV1State>,
    date: String,
) {
    pickupSheetOpen.value = false
    // copy keeps every other selection field and replaces only date, so the new selection
    // differs only in the chosen date.
    onEvent(GroupBuyV1Event.Select(state.value.selection.copy(date = date)))
}

/*
 * Renders the group-buy order list and decides when it should fetch more. orderListContent fills
 * its box with a LazyColumn whose scroll state the caller owns, and orderListItems reads the
 * orderState lambda for each check to pick which rows to emit. GroupBuyRefreshContainer wraps that
 * content in pull-to-refresh only when enabled. shouldAutoLoadGroupBuyV1List is a pure predicate
 * over scroll position and loading flags.
 */

@Composable
private fun BoxScope.orderListContent(
    listState: LazyListState,
    orderState: () -> GroupBuyV1State,
    onEvent: (GroupBuyV1Event) -> Unit,
    onAction: (String) -> Unit
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = listState
    ) {
        orderListItems(
            onAction = onAction,
            orderState = orderState,
            onEvent = onEvent
        )
    }
}

/**
 * Rows are emitted in a fixed order: empty placeholder, progress bar, error, orders, then a footer
 * that is always added last.
 */
private fun LazyListScope.orderListItems(
    onAction: (String) -> Unit,
    orderState: () -> GroupBuyV1State,
    onEvent: (GroupBuyV1Event) -> Unit
) {
    if (orderState().isGroupBuyListEmpty(orderState().orders.size)) {
        item {
            // fillParentMaxSize lets the placeholder take the full viewport height instead of
            // collapsing to its content.
            GroupBuyListEmpty(orderState(), Modifier.fillParentMaxSize())
        }
    }
    if (orderState().listLoading) {
        item { LinearProgressIndicator(Modifier.fillMaxWidth()) }
    }
    if (orderState().error.isNotBlank()) {
        // Retrying from the error row sends the same Refresh event a full reload would.
        item { GroupBuyError(orderState().error) { onEvent(GroupBuyV1Event.Refresh) } }
    }
    groupBuyOrders(orderState(), onAction)
    item {
        GroupBuyListFooter(
            state = orderState(),
            send = onEvent,
            count = orderState().orders.size
        )
    }
}

@Composable
private fun GroupBuyRefreshContainer(
    enabled: Boolean,
    refreshing: Boolean,
    onRefresh: () -> Unit,
    modifier: Modifier,
    content: @Composable () -> Unit
) {
    // When disabled, a plain top-aligned Box hosts the same content, so layout stays alike without
    // the pull gesture.
    if (enabled) {
        PullToRefreshBox(
            isRefreshing = refreshing,
            onRefresh = onRefresh,
            modifier = modifier
        ) {
            content()
        }
    } else {
        Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
            content()
        }
    }
}

// Loads the next page once the user has scrolled to within three items of the end.
fun shouldAutoLoadGroupBuyV1List(
    lastVisibleItemIndex: Int,
    totalItemsCount: Int,
    itemCount: Int,
    userHasScrolled: Boolean,
    hasMore: Boolean,
    loading: Boolean,
    refreshing: Boolean,
    loadingMore: Boolean,
    hasLoadMoreError: Boolean
): Boolean {
    // With 20 total items the threshold is 17: index 17 passes, 16 does not. Any load in flight, a
    // prior load-more error or zero items blocks it.
    return itemCount > 0 && userHasScrolled && hasMore && !loading && !refreshing && !loadingMore &&
        !hasLoadMoreError && lastVisibleItemIndex >= totalItemsCount - 3
}
