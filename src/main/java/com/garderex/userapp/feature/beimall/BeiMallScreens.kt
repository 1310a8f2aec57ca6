/*
 * The BeiMall (贝币商城) pages in their plainest form: the home page (balance, sign-in, rules, tasks,
 * categories, products and the direct-exchange confirmation), a product's detail with its
 * buy-now pre-order, the bei-mall orders by status, and the deduction records. Effects of the view
 * models become snackbar messages and the navigation callbacks.
 */
package com.garderex.userapp.feature.beimall

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.ui.AppTopBar
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.domain.model.BeiMallProduct
import kotlinx.coroutines.launch

/** The page frame the BeiMall pages share: a back row with the title, and a snackbar fed by [toast]. */
@Composable
private fun BeiMallPage(
    title: String,
    onBack: () -> Unit,
    toast: MutableState<String?>,
    content: @Composable (PaddingValues) -> Unit,
) {
    // Each page built on this frame has its own snackbar host, so messages never carry over from
    // one page to another.
    val snackbarHostState = remember { SnackbarHostState() }
    // The same show-then-clear pattern as the auto-sell screen: a non-null toast is shown once and
    // reset to null.
    LaunchedEffect(toast.value) {
        toast.value?.let {
            snackbarHostState.showSnackbar(it)
            toast.value = null
        }
    }
    // content receives the Scaffold's inner padding, and every BeiMall page has to apply it so
    // nothing is drawn under the top bar.
    Scaffold(
        topBar = {
            AppTopBar(title = title, pagePath = "bei_mall", onBack = onBack)
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        containerColor = AppColors.background,
        content = content,
    )
}

@Composable
private fun ProductCard(product: BeiMallProduct, currency: String, onClick: () -> Unit) {
    // clickable sits before the inner padding, so the whole coloured tile, including its 12 dp
    // padding, responds to taps. The outer margin does not.
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)
            .background(AppColors.surface).clickable(onClick = onClick).padding(12.dp),
    ) {
        Text(product.name, style = AppTypography.body, color = AppColors.textPrimary)
        // The price unit is passed in by the caller, so the same card shows either 贝币 or 金珠.
        Text("${product.beibiPrice} $currency · 已兑 ${product.sales}", style = AppTypography.hint, color = AppColors.textSecondary)
    }
}

@Composable
fun BeiMallScreen(
    viewModel: BeiMallViewModel,
    onBack: () -> Unit,
    onOpenDetail: (Long) -> Unit,
    onOpenOrders: () -> Unit,
    onOpenDeductionRecords: () -> Unit,
    onOpenCoupons: () -> Unit,
    onOpenTasks: () -> Unit,
) {
    // One BeiMallViewModel state drives this page. The order panel and the exchange dialog read
    // the same state.
    val state by viewModel.uiState.collectAsState()
    val toast = remember { mutableStateOf<String?>(null) }
    // The collector turns navigation effects into the callbacks passed in and turns toast effects
    // into the shared toast holder.
    LaunchedEffect(viewModel) {
        viewModel.effect.collect(BeiMallScreenCollector(onOpenDetail, onOpenOrders, onOpenDeductionRecords, onOpenCoupons, toast))
    }
    // The view model ignores Load once categories are loaded or while a load runs, so coming back
    // to this screen does not fetch again.
    LaunchedEffect(viewModel) { viewModel.sendEvent(BeiMallEvent.Load) }
    // Only category 829 prices in 金珠. Every other category, and no selection at all, uses 贝币. The
    // exchange dialog below uses the same unit.
    val currency = if (state.selectedCategoryId == 829L) "金珠" else "贝币"
    BeiMallPage("贝币商城", onBack, toast) { padding ->
        LazyColumn(Modifier.fillMaxSize().padding(padding)) {
            // The balance card, shortcut row and category strip form one lazy item, so they scroll
            // away together with the product list.
            item {
                Row(
                    Modifier.fillMaxWidth().padding(16.dp).background(AppColors.surface).padding(12.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    Column {
                        Text("贝币余额 ${state.balance}", style = AppTypography.body, color = AppColors.textPrimary)
                        // signInfo stays null until loadSignInfo succeeds, and until then no
                        // streak line is shown.
                        state.signInfo?.let { Text("已连续签到 ${it.totalDays} 天", style = AppTypography.hint, color = AppColors.textSecondary) }
                    }
                    // The button is enabled unless a sign-in is running or signedToday is true. A
                    // null signInfo gives signedToday != true, so the button is enabled before the
                    // info arrives.
                    Button(
                        onClick = { viewModel.sendEvent(BeiMallEvent.SignIn) },
                        enabled = !state.signing && state.signInfo?.signedToday != true,
                    ) { Text(if (state.signInfo?.signedToday == true) "已签到" else "签到") }
                }
                Row(Modifier.padding(horizontal = 8.dp)) {
                    TextButton(onClick = { viewModel.sendEvent(BeiMallEvent.OpenOrders) }) { Text("贝币订单") }
                    TextButton(onClick = { viewModel.sendEvent(BeiMallEvent.OpenDeductionRecords) }) { Text("抵扣记录") }
                    TextButton(onClick = { viewModel.sendEvent(BeiMallEvent.OpenRules) }) { Text("福利须知") }
                    // 赚贝币 calls onOpenTasks directly. The other shortcuts go through view model
                    // events, which send navigation effects or open the rules dialog.
                    TextButton(onClick = onOpenTasks) { Text("赚贝币") }
                }
                LazyRow(Modifier.fillMaxWidth().padding(horizontal = 8.dp)) {
                    // Categories are keyed by id. The selected chip swaps its text and background
                    // colours.
                    items(state.categories, key = { it.id }) { category ->
                        val selected = category.id == state.selectedCategoryId
                        Text(
                            category.name,
                            color = if (selected) AppColors.surface else AppColors.textPrimary,
                            modifier = Modifier.padding(4.dp)
                                .background(if (selected) AppColors.textPrimary else AppColors.surface)
                                .clickable { viewModel.sendEvent(BeiMallEvent.SelectCategory(category.id)) }
                                .padding(horizontal = 12.dp, vertical = 6.dp),
                        )
                    }
                }
            }
            when {
                // The loading, error and empty branches each add a single item, and they apply
                // only while products is empty.
                state.loading && state.products.isEmpty() -> item { Text("加载中…", modifier = Modifier.padding(16.dp)) }
                state.error != null && state.products.isEmpty() -> item {
                    TextButton(onClick = { viewModel.sendEvent(BeiMallEvent.Refresh) }) { Text("${state.error}，点击重试") }
                }
                state.products.isEmpty() -> item { Text("暂无商品", modifier = Modifier.padding(16.dp), color = AppColors.textSecondary) }
                else -> {
                    items(state.products, key = { it.id }) { product ->
                        ProductCard(product, currency) { viewModel.sendEvent(BeiMallEvent.OpenProduct(product.id)) }
                    }
                    // The load-more button is disabled while a page is loading, so it cannot queue
                    // a second request. A failed page shows its error with a retry prompt.
                    if (state.hasMore) item {
                        TextButton(onClick = { viewModel.sendEvent(BeiMallEvent.LoadMore) }, enabled = !state.loadingMore) {
                            Text(if (state.loadingMore) "加载中…" else state.loadMoreError?.let { "$it，点击重试" } ?: "加载更多")
                        }
                    }
                }
            }
        }
    }
    // The dialog stays up while pendingExchangeProduct is set. The view model ignores
    // DismissExchange while an exchange is running, so the dialog cannot be closed mid-exchange.
    state.pendingExchangeProduct?.let { product ->
        AlertDialog(
            onDismissRequest = { viewModel.sendEvent(BeiMallEvent.DismissExchange) },
            title = { Text("确认兑换") },
            text = { Text("使用 ${product.beibiPrice} $currency 兑换「${product.name}」？") },
            confirmButton = {
                TextButton(onClick = { viewModel.sendEvent(BeiMallEvent.ConfirmExchange) }, enabled = !state.exchanging) {
                    // The confirm button is disabled and shows 兑换中… while exchanging is true.
                    Text(if (state.exchanging) "兑换中…" else "确认")
                }
            },
            dismissButton = { TextButton(onClick = { viewModel.sendEvent(BeiMallEvent.DismissExchange) }) { Text("取消") } },
        )
    }
    // Text shows rulesHtml as a plain string, without rendering any markup. Without a settings
    // repository in the view model, the dialog opens with whatever rulesHtml already holds.
    if (state.showRules) {
        AlertDialog(
            onDismissRequest = { viewModel.sendEvent(BeiMallEvent.CloseRules) },
            title = { Text("福利须知") },
            text = { Text(if (state.rulesLoading) "加载中…" else state.rulesHtml, modifier = Modifier.verticalScroll(rememberScrollState())) },
            confirmButton = { TextButton(onClick = { viewModel.sendEvent(BeiMallEvent.CloseRules) }) { Text("知道了") } },
        )
    }
}

/**
 * The detail page does not use the view model state. It calls the view model's repositories
 * directly and keeps the product, error, quantity and busy flag in local composition state.
 */
@Composable
fun BeiMallDetailScreen(
    viewModel: BeiMallViewModel,
    productId: Long,
    onBack: () -> Unit,
    onSubmitOrder: (String) -> Unit,
) {
    val toast = remember { mutableStateOf<String?>(null) }
    // product and error are keyed by productId, so a different id starts them fresh. quantity and
    // creating have no key and keep their values across an id change.
    val product = remember(productId) { mutableStateOf<BeiMallProduct?>(null) }
    val error = remember(productId) { mutableStateOf<String?>(null) }
    val quantity = remember { mutableIntStateOf(1) }
    val creating = remember { mutableStateOf(false) }
    val coroutineScope = rememberCoroutineScope()
    // The fetch reruns for each productId. Any non-success result becomes an error message through
    // the view model's messageOf.
    LaunchedEffect(productId) {
        when (val result = viewModel.repository.getProductDetail(productId)) {
            is ApiResult.Success -> product.value = result.data
            else -> error.value = viewModel.messageOf(result)
        }
    }
    BeiMallPage("商品详情", onBack, toast) { padding ->
        val item = product.value
        Column(Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            when {
                item != null -> {
                    Text(item.name, style = AppTypography.pageTitle, color = AppColors.textPrimary)
                    Text("${item.beibiPrice} 贝币", style = AppTypography.body, color = AppColors.textPrimary)
                    // A null stock shows as "-".
                    Text("库存 ${item.stock ?: "-"} · ${item.freightText}", style = AppTypography.hint, color = AppColors.textSecondary)
                    // When description is blank, detailContent is shown instead.
                    Text(item.description.ifBlank { item.detailContent }, style = AppTypography.body, color = AppColors.textSecondary)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The minus button never takes the quantity below 1.
                        TextButton(onClick = { if (quantity.intValue > 1) quantity.intValue-- }) { Text("－") }
                        Text("${quantity.intValue}", modifier = Modifier.padding(top = 12.dp))
                        TextButton(onClick = { quantity.intValue++ }) { Text("＋") }
                    }
                    // creating is set before the coroutine starts, so the button is disabled from
                    // the first tap on. The quantity, creating and toast holders are passed to
                    // submitDetailPreOrder along with the product.
                    Button(
                        onClick = {
                            creating.value = true
                            coroutineScope.launch { submitDetailPreOrder(item, viewModel.orderRepository, onSubmitOrder, quantity, creating, toast) }
                        },
                        enabled = !creating.value && (item.stock ?: 1) > 0,
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text(if (creating.value) "提交中…" else "立即兑换") }
                }
                // The error shows only when no product has loaded. A loaded product takes
                // precedence in this when.
                error.value != null -> Text(error.value.orEmpty(), color = AppColors.textSecondary)
                else -> Text("加载中…")
            }
        }
    }
}

/**
 * This page only turns effects into toasts. The order list itself comes from BeiMallOrderPanel.
 */
@Composable
fun BeiMallOrderScreen(
    viewModel: BeiMallViewModel,
    onBack: () -> Unit,
    onOpenOrder: (String) -> Unit,
) {
    val toast = remember { mutableStateOf<String?>(null) }
    // The collector gets only the toast holder, so effects that are not toasts have nothing on
    // this page to act on.
    LaunchedEffect(viewModel) { viewModel.effect.collect(BeiMallOrderPanelCollector(toast)) }
    BeiMallPage("贝币订单", onBack, toast) { padding -> BeiMallOrderPanel(viewModel, onOpenOrder, Modifier.padding(padding)) }
}

/** The BeiMall orders by status: the body of the 贝币订单 page and of the order centre's 贝币订单 tab. */
@Composable
fun BeiMallOrderPanel(viewModel: BeiMallViewModel, onOpenOrder: (String) -> Unit, modifier: Modifier = Modifier) {
    // The panel reads the same view model state as the home page, so its order fields are shared
    // with every screen built on that view model.
    val state by viewModel.uiState.collectAsState()
    // LoadOrders is sent each time the panel enters composition. In the view model an initial load
    // cancels the running order request and starts again from page 1.
    LaunchedEffect(viewModel) { viewModel.sendEvent(BeiMallEvent.LoadOrders) }
    Column(modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
            // Each catalog entry is destructured into a status and a label. The tab order is the
            // catalog order, and the tab whose status equals state.orderStatus is highlighted.
            BeiMallOrderTabCatalog.entries.forEach { (status, label) ->
                TextButton(onClick = { viewModel.sendEvent(BeiMallEvent.SelectOrderStatus(status)) }) {
                    Text(label, color = if (status == state.orderStatus) AppColors.textPrimary else AppColors.textSecondary)
                }
            }
        }
        when {
            state.loadingOrders && state.orders.isEmpty() -> Text("加载中…", modifier = Modifier.padding(16.dp))
            // The error with its retry prompt shows only while the list is empty. A failure with
            // orders shown keeps the list.
            state.orderError != null && state.orders.isEmpty() ->
                TextButton(onClick = { viewModel.sendEvent(BeiMallEvent.RefreshOrders) }) { Text("${state.orderError}，点击重试") }
            state.orders.isEmpty() -> Text("暂无订单", modifier = Modifier.padding(16.dp), color = AppColors.textSecondary)
            else -> LazyColumn(Modifier.fillMaxSize()) {
                // Orders are keyed by orderNo, the same field the view model uses to drop
                // duplicates when it appends a page.
                items(state.orders, key = { it.orderNo }) { order ->
                    Column(
                        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)
                            .background(AppColors.surface).clickable { onOpenOrder(order.orderNo) }.padding(12.dp),
                    ) {
                        // The line items are joined as name×qty. For example, two items give
                        // "A×1、B×2".
                        Text(order.items.joinToString("、") { "${it.name}×${it.qty}" }, style = AppTypography.body, color = AppColors.textPrimary)
                        Text("${order.orderNo} · ${order.createdAtText}", style = AppTypography.hint, color = AppColors.textSecondary)
                    }
                }
                // The load-more row shows only while orderHasMore is true. Its label switches to
                // 加载中… during an append.
                if (state.orderHasMore) item {
                    TextButton(onClick = { viewModel.sendEvent(BeiMallEvent.LoadMoreOrders) }) { Text(if (state.loadingMoreOrders) "加载中…" else "加载更多") }
                }
            }
        }
    }
}

/**
 * The deduction records have their own view model. Its effects become toasts through the page's
 * toast holder.
 */
@Composable
fun BeiMallDeductionRecordsScreen(
    viewModel: BeiMallDeductionRecordsViewModel,
    onBack: () -> Unit,
) {
    val state by viewModel.uiState.collectAsState()
    val toast = remember { mutableStateOf<String?>(null) }
    LaunchedEffect(viewModel) { viewModel.effect.collect(BeiMallDeductionRecordsCollector(toast)) }
    LaunchedEffect(viewModel) { viewModel.sendEvent(BeiMallDeductionRecordsEvent.Load) }
    BeiMallPage("抵扣记录", onBack, toast) { padding ->
        when {
            // The page lambda gets the Scaffold padding, and each branch applies it separately
            // because the branches are different composables.
            state.loading && state.records.isEmpty() -> Text("加载中…", modifier = Modifier.padding(padding).padding(16.dp))
            state.error != null && state.records.isEmpty() ->
                TextButton(onClick = { viewModel.sendEvent(BeiMallDeductionRecordsEvent.Retry) }, modifier = Modifier.padding(padding)) {
                    Text("${state.error}，点击重试")
                }
            state.records.isEmpty() -> Text("暂无记录~", modifier = Modifier.padding(padding).padding(16.dp), color = AppColors.textSecondary)
            else -> LazyColumn(Modifier.fillMaxSize().padding(padding)) {
                // The key joins id, orderNo and createTime, so records are told apart by all three
                // fields. For example, id 5 with order A1 gives "5:A1:" followed by its time.
                items(state.records, key = { "${it.id}:${it.orderNo}:${it.createTime}" }) { record ->
                    Row(
                        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp).background(AppColors.surface).padding(12.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text(record.scene, style = AppTypography.body, color = AppColors.textPrimary)
                            Text("${record.orderNo} · ${record.createTime}", style = AppTypography.hint, color = AppColors.textSecondary)
                        }
                        /**
                         * The bei-bi count always shows with a minus sign, followed by the money
                         * amount it offset.
                         */
                        Text("-${record.integralCount} 贝币（抵 ${record.deductionAmount} 元）", style = AppTypography.body, color = AppColors.textPrimary)
                    }
                }
                // The load-more row appears only while hasMore is true. Its label follows the same
                // loading, error, default order as the other lists.
                if (state.hasMore) item {
                    TextButton(onClick = { viewModel.sendEvent(BeiMallDeductionRecordsEvent.LoadMore) }) {
                        Text(if (state.loadingMore) "加载中…" else state.loadMoreError?.let { "$it，点击重试" } ?: "加载更多")
                    }
                }
            }
        }
    }
}
