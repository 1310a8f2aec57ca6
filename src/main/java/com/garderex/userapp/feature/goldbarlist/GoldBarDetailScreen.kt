/*
 * Gold bar detail page: loads one bar's detail, shows its live price estimate from the quote
 * socket, and offers add-to-cart and buy-now through addToCart and buyNow, with the cart
 * restrictions of GoldBarDetailCartViewModel.
 */
package com.garderex.userapp.feature.goldbarlist

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import coil3.compose.AsyncImage
import com.garderex.userapp.core.di.LocalSharedModule
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.ui.AppPageScaffold
import com.garderex.userapp.core.ui.AppSubmitButton
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.core.util.HtmlContent
import com.garderex.userapp.data.remote.MetalMarketTick
import com.garderex.userapp.domain.model.GoldBarProductDetail
import com.garderex.userapp.domain.model.MetalType
import com.garderex.userapp.domain.model.goldBarCardDisplayAmount
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Combines three effects (detail loading, live quote collection and toast expiry) with local
 * state. A quote-derived reason and the stock count then gate the purchase buttons.
 */
@Composable
fun GoldBarDetailScreen(
    productId: Long,
    onBack: () -> Unit = {},
    onOpenCart: () -> Unit = {},
    onBuyNow: (checkoutKey: String) -> Unit = {},
    onRequireLogin: () -> Unit = {},
) {
    val module = LocalSharedModule.current
    // The fixed key means this owner reuses one rules ViewModel whatever productId is. The factory
    // lambda only runs when no instance exists yet.
    val cartRules = viewModel(key = "gold_bar_detail_cart") { GoldBarDetailCartViewModel(module.goldQuoteRepository()) }
    val rules by cartRules.uiState.collectAsStateWithLifecycle()
    // A null detail means either still loading or failed. The separate error state tells the two
    // apart in the content switch.
    val detail = remember { mutableStateOf<GoldBarProductDetail?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val toast = remember { mutableStateOf<String?>(null) }
    // Quantity starts at 1, and the enabled flags on the quantity buttons keep it within 1..stock.
    val quantity = remember { mutableIntStateOf(1) }
    val addingCart = remember { mutableStateOf(false) }
    val creatingOrder = remember { mutableStateOf(false) }
    // A snapshot state map, so writes from the quote collector recompose the price and the quote
    // checks.
    val liveQuotes = remember { mutableStateMapOf<MetalType, MetalMarketTick>() }
    val scope = rememberCoroutineScope()

    // Keyed on productId, so a new id cancels the running load and starts again. The rules Load
    // event is sent before the detail request.
    LaunchedEffect(productId) {
        cartRules.sendEvent(GoldBarDetailCartEvent.Load)
        // An Error with a blank message falls back to a generic failure text. Any other result
        // variant shows the network message.
        when (val r = module.homeRepository().getGoldBarProductDetail(productId)) {
            is ApiResult.Success -> detail.value = r.data
            is ApiResult.Error -> error.value = r.message.ifBlank { "加载失败" }
            else -> error.value = "网络异常，请稍后重试"
        }
    }
    // Runs once while the screen is shown. Seeding from the latestTicks snapshot before connecting
    // lets a price appear before the first new tick arrives. collect suspends until the effect is
    // cancelled when the screen leaves.
    LaunchedEffect(Unit) {
        liveQuotes.putAll(module.goldQuoteWsClient.latestTicks.value)
        module.goldQuoteWsClient.connect()
        module.goldQuoteWsClient.ticks.collect(LiveQuotesCollector(liveQuotes))
    }
    // Keyed on the toast text, so each new message restarts the 2-second timer. Setting the same
    // string again while it is showing does not change the state, so the timer is not restarted.
    LaunchedEffect(toast.value) {
        if (toast.value != null) {
            delay(2000)
            toast.value = null
        }
    }

    val d = detail.value
    // Only the codes 1, 2 and 3 map to a metal. Any other code, or a detail that has not loaded
    // yet, yields null.
    val metal = when (d?.metalType) { 1 -> MetalType.GOLD; 2 -> MetalType.PLATINUM; 3 -> MetalType.SILVER; else -> null }
    val tick = metal?.let { liveQuotes[it] }
    // The same quote rule as the list page: a metal outside 1..3 or a non-V2 / unusable tick blocks buying.
    val quoteUnavailableReason = when {
        // No reason is reported before the detail loads, so no message appears during loading.
        d == null -> null
        metal == null -> "商品金属类型异常"
        tick == null || !tick.isV2 -> "行情更新中"
        // A blank unavailableReason from the tick falls back to the generic updating text.
        !tick.isUsable() -> tick.unavailableReason.ifBlank { "行情更新中" }
        else -> null
    }
    // finalBuyYuan is text. A missing tick or an unparsable value yields 0.0, which shows as ¥--
    // and is passed to buyNow as false through priceYuan > 0.
    val priceYuan = tick?.finalBuyYuan?.toDoubleOrNull() ?: 0.0

    AppPageScaffold(
        title = "金条详情",
        pagePath = "gold_bar_detail/$productId",
        modifier = Modifier.testTag("gold_bar_detail"),
        onBack = onBack,
        containerColor = AppColors.background,
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            // The error text is shown only when there is no detail. Once a detail exists, any
            // error value is ignored.
            when {
                d == null && error.value != null -> Text(
                    error.value.orEmpty(),
                    modifier = Modifier.align(Alignment.Center),
                    color = AppColors.textHint,
                    style = AppTypography.body,
                )
                d == null -> CircularProgressIndicator(Modifier.align(Alignment.Center), color = AppColors.actionGold)
                else -> Column(Modifier.fillMaxSize()) {
                    Column(
                        Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()),
                    ) {
                        AsyncImage(
                            model = d.images.firstOrNull(),
                            contentDescription = d.name,
                            contentScale = ContentScale.Crop,
                            modifier = Modifier.fillMaxWidth().aspectRatio(1f).background(AppColors.surface),
                        )
                        Column(
                            Modifier.fillMaxWidth().background(AppColors.surface).padding(AppSpacing.large),
                            verticalArrangement = Arrangement.spacedBy(AppSpacing.small),
                        ) {
                            // The per-gram price and the weight go through
                            // goldBarCardDisplayAmount. A zero price shows the placeholder instead
                            // of ¥0.
                            Text(
                                text = if (priceYuan > 0) "¥${goldBarCardDisplayAmount(priceYuan, d.weightGrams).formatYuan()}" else "¥--",
                                color = AppColors.price,
                                fontWeight = FontWeight.Bold,
                                style = AppTypography.sectionTitle,
                            )
                            Text(d.name, color = AppColors.textPrimary, fontWeight = FontWeight.Bold, style = AppTypography.body)
                            Text(
                                "克重 ${d.weightGrams}g · 工费 ${d.laborFeePerGramYuan}元/g · 库存 ${d.stock} · 已售 ${d.sales}",
                                color = AppColors.textSecondary,
                                style = AppTypography.hint,
                            )
                            if (d.deliveryCycle.isNotBlank()) {
                                Text("发货周期：${d.deliveryCycle}", color = AppColors.textSecondary, style = AppTypography.hint)
                            }
                            // Shows why buying is blocked, using the same reason value handed to
                            // addToCart and buyNow.
                            quoteUnavailableReason?.let { Text(it, color = AppColors.textHint, style = AppTypography.hint) }
                            // An error from the cart rules ViewModel is shown in the price colour
                            // under the quote message.
                            rules.error?.let { Text(it, color = AppColors.price, style = AppTypography.hint) }
                        }
                        Row(
                            Modifier.fillMaxWidth().padding(AppSpacing.large),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text("购买数量", color = AppColors.textPrimary, style = AppTypography.body, modifier = Modifier.weight(1f))
                            // Minus is disabled at 1, so the quantity never drops below 1.
                            QuantityButton("-", enabled = quantity.intValue > 1) { quantity.intValue -= 1 }
                            Text(
                                quantity.intValue.toString(),
                                modifier = Modifier.padding(horizontal = AppSpacing.medium).testTag("gold_bar_detail_quantity"),
                                color = AppColors.textPrimary,
                                style = AppTypography.body,
                            )
                            // Plus stays enabled only below stock, so with stock 3 the count stops
                            // at 3. With stock 0 or less, both buttons are disabled and the count
                            // stays at 1.
                            QuantityButton("+", enabled = quantity.intValue < d.stock) { quantity.intValue += 1 }
                        }
                        if (d.detailHtml.isNotBlank()) {
                            Column(Modifier.fillMaxWidth().padding(AppSpacing.large)) { HtmlContent(d.detailHtml) }
                        }
                    }
                    Row(
                        Modifier.fillMaxWidth().background(AppColors.surface).padding(AppSpacing.medium),
                        horizontalArrangement = Arrangement.spacedBy(AppSpacing.medium),
                    ) {
                        // When stock <= 0 the label switches to sold out and the button is
                        // disabled. It is also disabled while the rules are loading, and its
                        // spinner follows addingCart.
                        AppSubmitButton(
                            text = if (d.stock <= 0) "已售罄" else "加入购物车",
                            onClick = {
                                scope.launch {
                                    // The arguments are positional. The toast, quantity and
                                    // addingCart holders are passed as MutableState, so addToCart
                                    // can write them directly, and the two-argument callback is a
                                    // no-op.
                                    addToCart(
                                        module.authRepository(), onRequireLogin, d, cartRules, quoteUnavailableReason,
                                        module.goldBarCartRepository(), { _, _ -> }, onOpenCart, toast, quantity, addingCart,
                                    )
                                }
                            },
                            modifier = Modifier.weight(1f).testTag("gold_bar_detail_add_cart"),
                            enabled = d.stock > 0 && !rules.loading,
                            loading = addingCart.value,
                            secondary = true,
                        )
                        // Buy-now is gated only on stock, not on rules.loading. Quote availability
                        // reaches buyNow as the reason string and the priceYuan > 0 flag.
                        AppSubmitButton(
                            text = "立即购买",
                            onClick = {
                                scope.launch {
                                    buyNow(
                                        module.authRepository(), onRequireLogin, d, quoteUnavailableReason,
                                        priceYuan > 0, onBuyNow, creatingOrder, toast, quantity,
                                    )
                                }
                            },
                            modifier = Modifier.weight(1f).testTag("gold_bar_detail_buy_now"),
                            enabled = d.stock > 0,
                        )
                    }
                }
            }
            // The toast is drawn last in the Box, so it overlays the page centre until the toast
            // effect clears it.
            toast.value?.let {
                Text(
                    it,
                    modifier = Modifier
                        .align(Alignment.Center)
                        .clip(AppShapes.card)
                        .background(AppColors.textPrimary)
                        .padding(AppSpacing.medium),
                    color = AppColors.surface,
                    style = AppTypography.body,
                )
            }
        }
    }
}

/**
 * A fixed 28dp square. When disabled, both the background and the text colour change, and clicks
 * are blocked.
 */
@Composable
private fun QuantityButton(label: String, enabled: Boolean, onClick: () -> Unit) {
    Box(
        Modifier
            .size(28.dp)
            .clip(AppShapes.card)
            .background(if (enabled) AppColors.background else AppColors.divider)
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = if (enabled) AppColors.textPrimary else AppColors.textHint, style = AppTypography.body)
    }
}
