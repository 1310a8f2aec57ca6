/*
 * The cart page: a mall tab driven by CartViewModel (quantity, delete, checkout of the selected
 * lines into a pre-order) and a gold-bar tab driven by GoldBarCartViewModel (quantity, delete,
 * price lock of the selected bars). Errors and toasts show in the page's snackbar.
 */
package com.garderex.userapp.feature.cart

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
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil3.compose.AsyncImage
import com.garderex.userapp.core.money.Money
import com.garderex.userapp.core.ui.AppPageScaffold
import com.garderex.userapp.core.ui.AppPrimaryButton
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.domain.model.CartItem
import com.garderex.userapp.domain.model.GoldBarCartItem
import com.garderex.userapp.navigation.AppRoutes

/**
 * Visible to the rest of the module, unlike the three private aliases below; all four only rename
 * theme colours so the rows stay short.
 */
internal val PriceRed = AppColors.price
private val TextDark = AppColors.textPrimary
private val TextGray = AppColors.textSecondary
private val Gold = AppColors.actionGold

/**
 * Hosts both tabs on one page and owns which tab is showing. Both view models are asked to load
 * when the screen first enters composition, whichever tab is open. Both report into the same
 * snackbar host, so messages from either cart queue in one place.
 */
@Composable
fun CartScreen(
    viewModel: CartViewModel,
    goldBarViewModel: GoldBarCartViewModel,
    goldBar: Boolean,
    liveRoomId: Long,
    liveSessionId: Long,
    onBack: () -> Unit,
    onCheckout: (String) -> Unit,
    onGoldBarCheckout: (String) -> Unit,
    onProductClick: (Long) -> Unit,
) {
    val snackbarHostState = remember { SnackbarHostState() }
    // remember has no key, so goldBar is read only on first composition. After that, only taps on
    // the tab row change the tab; a new goldBar value passed later is ignored.
    var goldBarTab by remember { mutableStateOf(goldBar) }
    // Keyed on the view model, so the load and the collection restart only if a different
    // CartViewModel instance is passed. collect never returns, so LoadCart must be sent before it.
    // showSnackbar suspends until the snackbar is gone, so a checkout navigation that follows an
    // error in this collector waits until then.
    LaunchedEffect(viewModel) {
        viewModel.sendEvent(CartEvent.LoadCart)
        viewModel.effect.collect { effect ->
            when (effect) {
                is CartEffect.ShowError -> snackbarHostState.showSnackbar(effect.message)
                is CartEffect.NavigateToCheckout -> onCheckout(effect.preOrderNo)
            }
        }
    }
    // Same pattern for the gold-bar cart, in its own coroutine so neither collector holds up the
    // other. A lock-price success hands its order number to onGoldBarCheckout.
    LaunchedEffect(goldBarViewModel) {
        goldBarViewModel.sendEvent(GoldBarCartEvent.Load)
        goldBarViewModel.effect.collect { effect ->
            when (effect) {
                is GoldBarCartEffect.ShowToast -> snackbarHostState.showSnackbar(effect.message)
                is GoldBarCartEffect.LockPriceSuccess -> onGoldBarCheckout(effect.orderNo)
            }
        }
    }
    // pagePath is rebuilt from the current tab, so switching tabs changes the path given to the
    // scaffold. The live room and session ids pass through unchanged.
    AppPageScaffold(
        title = "购物车",
        pagePath = AppRoutes.cart(goldBarTab, liveRoomId, liveSessionId),
        onBack = onBack,
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).background(AppColors.background)) {
            Row(Modifier.fillMaxWidth().background(AppColors.surface)) {
                // Each pair is (is gold-bar tab, label). A tap writes the flag into goldBarTab,
                // and the same flag picks the test tag, cart_tab_goldbar or cart_tab_mall.
                listOf(false to "商城", true to "金条").forEach { (tab, label) ->
                    Box(
                        Modifier.weight(1f).clickable { goldBarTab = tab }.padding(vertical = AppSpacing.medium)
                            .testTag("cart_tab_${if (tab) "goldbar" else "mall"}"),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The active tab is drawn gold and bold; the other stays dark and normal
                        // weight.
                        Text(
                            label,
                            color = if (goldBarTab == tab) Gold else TextDark,
                            fontWeight = if (goldBarTab == tab) FontWeight.Bold else FontWeight.Normal,
                        )
                    }
                }
            }
            // Only one tab is in composition at a time, so leaving a tab drops its remembered
            // selection. For example, if you check two mall lines, switch to 金条 and come back, no
            // lines are checked.
            if (goldBarTab) GoldBarCartTab(goldBarViewModel) else MallCartTab(viewModel, onProductClick)
        }
    }
}

/**
 * Mall tab. The selection is a set of SKU strings held here, not in the view model. The bottom
 * bar's total, count and checkout list are all derived from it on every recomposition.
 */
@Composable
private fun MallCartTab(viewModel: CartViewModel, onProductClick: (Long) -> Unit) {
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    var selected by remember { mutableStateOf(emptySet<String>()) }
    // chosen keeps lines that are both checked and available. A checked line that turns
    // unavailable drops out of the total, the count and the checkout, but it is not unchecked.
    val chosen = state.items.filter { it.sku in selected && it.available }
    Column(Modifier.fillMaxSize()) {
        Box(Modifier.weight(1f).fillMaxWidth()) {
            when {
                // The spinner replaces the list only while nothing has loaded yet. Once items
                // exist, a reload keeps them on screen and only disables the bottom button.
                state.isLoading && state.items.isEmpty() -> CircularProgressIndicator(color = Gold, modifier = Modifier.align(Alignment.Center))
                // With no items, an error message, if there is one, takes the place of the
                // empty-cart text. Tapping either text sends Refresh.
                state.items.isEmpty() -> Text(
                    state.errorMessage ?: "购物车还是空的",
                    color = TextGray,
                    modifier = Modifier.align(Alignment.Center).clickable { viewModel.sendEvent(CartEvent.Refresh) },
                )
                else -> LazyColumn(
                    Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(AppSpacing.medium),
                    verticalArrangement = Arrangement.spacedBy(AppSpacing.medium),
                ) {
                    // Added as the first list item only while state.isOffline is set, above the
                    // cart lines.
                    if (state.isOffline) item(content = `ComposableSingletons$CartScreenKt`.`lambda$1798568600`)
                    // Keyed by SKU, which LazyColumn needs to be unique among the lines. Quantity
                    // changes send the new target quantity. Delete removes the SKU from selected
                    // before sending RemoveItem, so a removed line never stays checked.
                    items(state.items, key = { it.sku }) { line ->
                        CartLineRow(
                            item = line,
                            checked = line.sku in selected,
                            onCheckedChange = { selected = if (it) selected + line.sku else selected - line.sku },
                            onClick = { onProductClick(line.productId) },
                            onQuantity = { viewModel.sendEvent(CartEvent.UpdateQuantity(line.sku, it)) },
                            onDelete = {
                                selected = selected - line.sku
                                viewModel.sendEvent(CartEvent.RemoveItem(line.sku))
                            },
                        )
                    }
                    // Appended after all the cart lines, however many there are.
                    item(content = `ComposableSingletons$CartScreenKt`.`lambda$1549193663`)
                }
            }
        }
        // The total folds subtotals in fen, starting from zero: chosen subtotals of 1999 and 500
        // fen give 2499 fen before formatYuan. The count adds quantities, so lines of 3 and 1 show
        // 已选 4 件. Checkout parses each chosen SKU as a Long, and mapNotNull drops any SKU that
        // does not parse.
        CartBottomBar(
            total = chosen.fold(Money.ofFen(0L)) { sum, line -> sum + line.subtotal }.formatYuan(),
            count = chosen.sumOf { it.quantity },
            actionText = "结算",
            enabled = !state.isLoading,
            onAction = { viewModel.sendEvent(CartEvent.Checkout(chosen.mapNotNull { it.sku.toLongOrNull() })) },
        )
    }
}

/**
 * One mall line. The checkbox is locked for unavailable lines, and only the image, not the whole
 * row, opens the product. Every test tag ends in the SKU, so each line's controls can be found
 * separately.
 */
@Composable
private fun CartLineRow(
    item: CartItem,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    onClick: () -> Unit,
    onQuantity: (Int) -> Unit,
    onDelete: () -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().clip(AppShapes.card).background(AppColors.surface).padding(AppSpacing.small)
            .testTag("cart_line_${item.sku}"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Checkbox(checked = checked, onCheckedChange = onCheckedChange, enabled = item.available)
        AsyncImage(model = item.imageUrl, contentDescription = item.name, modifier = Modifier.size(72.dp).clip(AppShapes.card).clickable(onClick = onClick))
        Column(Modifier.weight(1f).padding(horizontal = AppSpacing.small), verticalArrangement = Arrangement.spacedBy(AppSpacing.tiny)) {
            Text(item.name, color = TextDark, style = AppTypography.body, maxLines = 2)
            // The specification line is left out when it is empty or only whitespace.
            if (item.specification.isNotBlank()) Text(item.specification, color = TextGray, style = AppTypography.hint)
            // Unavailable lines still show their price, stepper and delete link; only the checkbox
            // is disabled.
            if (!item.available) Text("已失效", color = TextGray, style = AppTypography.hint)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("¥${item.unitPrice.formatYuan()}", color = PriceRed, modifier = Modifier.weight(1f))
                QuantityStepper(item.quantity, tag = item.sku, onChange = onQuantity)
            }
            Text("删除", color = TextGray, style = AppTypography.hint, modifier = Modifier.clickable(onClick = onDelete).testTag("cart_delete_${item.sku}"))
        }
    }
}

/**
 * Gold-bar tab. The selection is a set of item ids held in this composable. Unlike the mall tab,
 * it is not filtered by availability.
 */
@Composable
private fun GoldBarCartTab(viewModel: GoldBarCartViewModel) {
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    var selected by remember { mutableStateOf(emptySet<Long>()) }
    Column(Modifier.fillMaxSize()) {
        Box(Modifier.weight(1f).fillMaxWidth()) {
            when {
                state.isLoading && state.items.isEmpty() -> CircularProgressIndicator(color = Gold, modifier = Modifier.align(Alignment.Center))
                // Unlike the mall tab, the empty text shows no error and does nothing when tapped.
                state.items.isEmpty() -> Text("金条购物车还是空的", color = TextGray, modifier = Modifier.align(Alignment.Center))
                else -> LazyColumn(
                    Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(AppSpacing.medium),
                    verticalArrangement = Arrangement.spacedBy(AppSpacing.medium),
                ) {
                    // Keyed by item id. The toggle lambda flips the id's membership in selected.
                    // Increase and decrease send ChangeQty with a delta of +1 or −1, whereas the
                    // mall tab sends the target quantity. Delete sends only the id and leaves
                    // selected as it is.
                    items(state.items, key = { it.id }) { item ->
                        GoldBarCartRow(
                            item = item,
                            isSelected = item.id in selected,
                            onToggleSelect = GoldBarCartToggleAction({ id -> selected = if (id in selected) selected - id else selected + id }, item),
                            onIncrease = GoldBarCartIncreaseAction({ viewModel.sendEvent(GoldBarCartEvent.ChangeQty(it, 1)) }, item),
                            onDecrease = GoldBarCartDecreaseAction({ viewModel.sendEvent(GoldBarCartEvent.ChangeQty(it, -1)) }, item),
                            onDelete = { viewModel.sendEvent(GoldBarCartEvent.Delete(item.id)) },
                        )
                    }
                }
            }
        }
        // Filtering the current items means a deleted id stops counting as soon as it leaves
        // state.items, even though it stays in selected.
        val chosen = state.items.filter { it.id in selected }
        // A null total hides the 合计 line, so this tab shows only the piece count. LockPrice
        // receives the chosen ids as a set.
        CartBottomBar(
            total = null,
            count = chosen.sumOf { it.quantity },
            actionText = "锁价结算",
            enabled = !state.isLoading,
            onAction = { viewModel.sendEvent(GoldBarCartEvent.LockPrice(chosen.map { it.id }.toSet())) },
        )
    }
}

/**
 * Gold-bar line; the parent decides what each callback does. The checkbox ignores its new checked
 * value and only calls onToggleSelect, so its look comes solely from isSelected.
 */
@Composable
internal fun GoldBarCartRow(
    item: GoldBarCartItem,
    isSelected: Boolean,
    onToggleSelect: () -> Unit,
    onIncrease: () -> Unit,
    onDecrease: () -> Unit,
    onDelete: () -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().clip(AppShapes.card).background(AppColors.surface).padding(AppSpacing.small),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Checkbox(checked = isSelected, onCheckedChange = { onToggleSelect() })
        AsyncImage(model = item.productImage, contentDescription = item.productName, modifier = Modifier.size(72.dp).clip(AppShapes.card))
        Column(Modifier.weight(1f).padding(horizontal = AppSpacing.small), verticalArrangement = Arrangement.spacedBy(AppSpacing.tiny)) {
            Text(item.productName, color = TextDark, style = AppTypography.body, maxLines = 2)
            // Unit weight in grams and the labour fee are printed as given, without going through
            // Money formatting.
            Text("${item.unitWeight}g/件 · 工费 ¥${item.laborFee}", color = TextGray, style = AppTypography.hint)
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Stock is shown for reference only; the + control here is not limited by it.
                Text("库存 ${item.stock}", color = TextGray, style = AppTypography.hint, modifier = Modifier.weight(1f))
                Text("－", color = TextDark, modifier = Modifier.clickable(onClick = onDecrease).padding(AppSpacing.small))
                Text("${item.quantity}", color = TextDark)
                Text("＋", color = TextDark, modifier = Modifier.clickable(onClick = onIncrease).padding(AppSpacing.small))
            }
            Text("删除", color = TextGray, style = AppTypography.hint, modifier = Modifier.clickable(onClick = onDelete))
        }
    }
}

/**
 * Sends the target quantity, not a delta, and sets no bound here: at quantity 1, a tap on − sends
 * 0. The tag suffix keeps each line's test tags distinct.
 */
@Composable
private fun QuantityStepper(quantity: Int, tag: String, onChange: (Int) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("－", color = TextDark, modifier = Modifier.clickable { onChange(quantity - 1) }.padding(AppSpacing.small).testTag("cart_minus_$tag"))
        Text("$quantity", color = TextDark, modifier = Modifier.testTag("cart_qty_$tag"))
        Text("＋", color = TextDark, modifier = Modifier.clickable { onChange(quantity + 1) }.padding(AppSpacing.small).testTag("cart_plus_$tag"))
    }
}

/**
 * Bottom bar shared by both tabs. A null total hides the total text. The button keeps the
 * cart_checkout tag on both tabs and is disabled only through enabled.
 */
@Composable
private fun CartBottomBar(total: String?, count: Int, actionText: String, enabled: Boolean, onAction: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().background(AppColors.surface).padding(AppSpacing.medium),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.weight(1f)) {
            if (total != null) Text("合计：¥$total", color = PriceRed, fontWeight = FontWeight.Bold, modifier = Modifier.testTag("cart_total"))
            Text("已选 $count 件", color = TextGray, style = AppTypography.hint)
        }
        AppPrimaryButton(text = actionText, onClick = onAction, enabled = enabled, testTag = "cart_checkout")
    }
}
