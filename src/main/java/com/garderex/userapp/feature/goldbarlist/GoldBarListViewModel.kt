/*
 * Drives a gold bar catalog screen. A load fetches categories, then the products of the chosen
 * category, while WebSocket quote ticks keep a per-metal price cache that product cards read
 * through estimateYuan. The price cache, the server-final metal set and levelBenefits live outside
 * the state, so every change to them bumps quoteVersion to make the UI read the amounts again.
 * catalogRevision and catalogJob make sure only the newest catalog or category request can write
 * products or clear loading flags. Add-to-cart and buy-now are gated in order by stock, delivery
 * weight config or quote usability, and login.
 */
package com.garderex.userapp.feature.goldbarlist

import com.garderex.userapp.core.mvi.MviViewModel
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.util.DefaultDispatcherProvider
import com.garderex.userapp.core.util.DispatcherProvider
import com.garderex.userapp.data.remote.GoldQuoteWsClient
import com.garderex.userapp.data.remote.MetalMarketTick
import com.garderex.userapp.domain.model.GoldBarCheckoutSelection
import com.garderex.userapp.domain.model.GoldBarProduct
import com.garderex.userapp.domain.model.LevelBenefits
import com.garderex.userapp.domain.model.MetalType
import com.garderex.userapp.domain.model.goldBarCardDisplayAmount
import com.garderex.userapp.domain.model.goldBarCartRestriction
import com.garderex.userapp.domain.repository.AuthRepository
import com.garderex.userapp.domain.repository.GoldBarCartRepository
import com.garderex.userapp.domain.repository.GoldBarOrderListRepository
import com.garderex.userapp.domain.repository.GoldQuoteRepository
import com.garderex.userapp.domain.repository.HomeRepository
import com.garderex.userapp.feature.materialtopup.computeMaterialSellQuote

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first

/**
 * 金条列表：分类 + 商品 + 行情联动 MVI。
 *
 * 表达数据流：
 * ```
 * 入口 onLoad
 *   ├─ getGoldBarCategories ─► categories + 选中分类 ─► getGoldBarProducts(activeCategoryId)
 *   └─ GoldQuoteWsClient.latestTicks ─► 各金属卖出价
 * ```
 */
class GoldBarListViewModel(
    private val homeRepository: HomeRepository,
    private val wsClient: GoldQuoteWsClient,
    dispatchers: DispatcherProvider = DefaultDispatcherProvider(),
    private val quoteRepository: GoldQuoteRepository? = null,
    private val authRepository: AuthRepository? = null,
    private val cartRepository: GoldBarCartRepository? = null,
    private val orderRepository: GoldBarOrderListRepository? = null,
) : MviViewModel<GoldBarListState, GoldBarListEvent, GoldBarListEffect>(GoldBarListState(), dispatchers) {

    // 卖出价缓存：由 WebSocket 行情更新；用于商品卡片估值。
    private val sellPrice = mutableMapOf<MetalType, Double>()
    /**
     * Metals whose latest tick was V2, so sellPrice already holds the server's final price and
     * estimateYuan skips the level-benefit calculation.
     */
    private val serverFinalPriceMetals = mutableSetOf<MetalType>()
    /**
     * Stays EMPTY unless the level lookup in onLoad succeeds. Only non-V2 metals use it.
     */
    private var levelBenefits: LevelBenefits = LevelBenefits.EMPTY

    /**
     * Makes the WebSocket connect, both collectors and the first catalog load run once per
     * ViewModel, however many Load events arrive.
     */
    private var loaded = false
    private var catalogJob: Job? = null
    /**
     * Every catalog refresh or category switch increments this. A finishing request captures its
     * own value and writes state only if the two still match, so an overtaken request cannot clear
     * the newer request's loading flag.
     */
    private var catalogRevision = 0L
    /**
     * Kept so loadDeliveryConfig does not start a second fetch while one is active.
     */
    private var deliveryConfigJob: Job? = null

    override fun handleEvent(event: GoldBarListEvent) {
        when (event) {
            GoldBarListEvent.Load -> onLoad()
            // refreshCatalog ignores this while a load or refresh indicator is already showing.
            GoldBarListEvent.Refresh -> refreshCatalog(refreshing = true)
            is GoldBarListEvent.SelectCategory -> onSelectCategory(event.categoryId)
            is GoldBarListEvent.AddToCart -> addToCart(event.product)
            is GoldBarListEvent.BuyNow -> buyNow(event.product)
        }
    }

    private fun onLoad() {
        if (loaded) {
            refreshCartCount()
            // Weights stay null after a failed fetch, because failure only sets
            // deliveryConfigError, so a later Load retries the fetch.
            if (currentState.deliveryMinimumWeights == null) {
                loadDeliveryConfig()
            }
            return
        }
        loaded = true
        refreshCartCount()
        // Seeds the price cache from ticks already held by the client, so cards can show amounts
        // before the first new emission.
        wsClient.latestTicks.value.values.forEach(::applyQuoteTick)
        wsClient.connect()
        launch {
            wsClient.latestTicks.collect { ticks ->
                ticks.values.forEach(::applyQuoteTick)
                // Prices are not part of the state, so this counter is what triggers a redraw. An
                // empty tick map leaves it unchanged.
                if (ticks.isNotEmpty()) updateState { it.copy(quoteVersion = it.quoteVersion + 1) }
            }
        }
        launch {
            // Needs a repository and a signed-in session. first() reads the session once, so
            // signing in later does not load benefits, and prices keep using EMPTY.
            val uid = authRepository?.observeSession()?.first()?.userId ?: return@launch
            val lvRes = quoteRepository?.getLevelBenefits(uid) ?: return@launch
            if (lvRes is ApiResult.Success) {
                levelBenefits = lvRes.data
                updateState { it.copy(quoteVersion = it.quoteVersion + 1) }
            }
        }
        refreshCatalog(refreshing = false)
    }

    private fun refreshCatalog(refreshing: Boolean) {
        // A Refresh during an initial load or a category load is dropped, not queued.
        if (currentState.loading || currentState.refreshing) return
        // 每个请求版本同时约束 loading 状态，避免旧请求结束后清掉新状态。
        loadDeliveryConfig()
        catalogRevision += 1
        val revision = catalogRevision
        catalogJob?.cancel()
        // An initial load shows loading and a pull-to-refresh shows refreshing, so only one
        // indicator is ever set by this call.
        updateState { it.copy(loading = !refreshing, refreshing = refreshing) }
        if (refreshing) {
            refreshCartCount()
        }
        catalogJob = launch {
            val catRes = homeRepository.getGoldBarCategories()
            when (catRes) {
                is ApiResult.Success -> {
                    // A stale response returns before touching categories, so it cannot overwrite
                    // the current list.
                    if (!isCurrentCatalogRequest(revision)) return@launch
                    val cats = catRes.data
                    // Keeps the current selection if it still exists, otherwise falls back to the
                    // first category. Example: active 5 with new ids [3, 7] gives 3. An empty list
                    // gives null, which clears the products.
                    val preserved = currentState.activeCategoryId?.takeIf { id -> cats.any { it.id == id } }
                    val firstId = preserved ?: cats.firstOrNull()?.id
                    updateState { it.copy(categories = cats, activeCategoryId = firstId) }
                    if (firstId == null) {
                        updateState { it.copy(products = emptyList(), loading = false, refreshing = false) }
                    } else {
                        // Runs inside the same job with the same revision, so a category switch in
                        // the meantime cancels it or makes it stale.
                        loadProducts(firstId, revision)
                    }
                }
                is ApiResult.Error -> finishCatalogFailure(revision, catRes.message)
                is ApiResult.NetworkError -> finishCatalogFailure(revision, "网络异常，请稍后重试")
                else -> if (isCurrentCatalogRequest(revision)) updateState { it.copy(loading = false, refreshing = false) }
            }
        }
    }

    private fun onSelectCategory(categoryId: Long) {
        // Tapping the active category again does nothing and does not reload it.
        if (categoryId == currentState.activeCategoryId) return
        // 速切分类时取消上一批商品请求，确保最终列表永远对应当前选中的分类。
        catalogRevision += 1
        val revision = catalogRevision
        catalogJob?.cancel()
        // Clears the old products at once so they never appear under the new tab. Setting loading
        // also blocks Refresh until this request ends.
        updateState { it.copy(activeCategoryId = categoryId, products = emptyList(), loading = true, refreshing = false) }
        catalogJob = launch { loadProducts(categoryId, revision) }
    }

    private suspend fun loadProducts(categoryId: Long, revision: Long) {
        val res = homeRepository.getGoldBarProducts(categoryId)
        when (res) {
            is ApiResult.Success -> if (isCurrentCatalogRequest(revision, categoryId)) {
                updateState { it.copy(products = res.data, loading = false, refreshing = false) }
            }
            is ApiResult.Error -> if (isCurrentCatalogRequest(revision, categoryId)) {
                updateState { it.copy(loading = false, refreshing = false) }
                sendEffect(GoldBarListEffect.ShowToast(res.message))
            }
            is ApiResult.NetworkError -> if (isCurrentCatalogRequest(revision, categoryId)) {
                updateState { it.copy(loading = false, refreshing = false) }
                sendEffect(GoldBarListEffect.ShowToast("网络异常，请稍后重试"))
            }
            else -> if (isCurrentCatalogRequest(revision, categoryId)) {
                updateState { it.copy(loading = false, refreshing = false) }
            }
        }
    }

    private fun isCurrentCatalogRequest(revision: Long, categoryId: Long? = null): Boolean =
        revision == catalogRevision && categoryId?.let { it == currentState.activeCategoryId } != false

    private fun finishCatalogFailure(revision: Long, message: String) {
        if (!isCurrentCatalogRequest(revision)) return
        updateState { it.copy(loading = false, refreshing = false) }
        sendEffect(GoldBarListEffect.ShowToast(message))
    }

    private fun addToCart(product: GoldBarProduct) {
        // Only one add-to-cart request may be in progress at a time.
        if (currentState.addingCartId != null) return
        if (product.stock <= 0) {
            sendEffect(GoldBarListEffect.ShowToast("库存不足"))
            return
        }
        // Checked before the launch for immediate feedback, and again inside it because the
        // delivery config can change while login is awaited.
        cartError(product)?.let { message ->
            sendEffect(GoldBarListEffect.ShowToast(message))
            return
        }
        updateState { it.copy(addingCartId = product.id) }
        launch {
            if (!ensureLoggedIn()) {
                updateState { it.copy(addingCartId = null) }
                return@launch
            }
            val repository = cartRepository ?: run {
                sendEffect(GoldBarListEffect.ShowToast("金条购物车暂不可用"))
                updateState { it.copy(addingCartId = null) }
                return@launch
            }
            cartError(product)?.let { message ->
                sendEffect(GoldBarListEffect.ShowToast(message))
                updateState { it.copy(addingCartId = null) }
                return@launch
            }
            when (val result = repository.add(product.id, 1, 1)) {
                is ApiResult.Success -> {
                    sendEffect(GoldBarListEffect.ShowToast("已加入金条购物车"))
                    refreshCartCount()
                }
                is ApiResult.Error -> sendEffect(GoldBarListEffect.ShowToast(result.message))
                is ApiResult.NetworkError -> sendEffect(GoldBarListEffect.ShowToast("网络异常，请稍后重试"))
                else -> Unit
            }
            // Cleared after every result branch, so the button becomes usable again even after an
            // error.
            updateState { it.copy(addingCartId = null) }
        }
    }

    private fun buyNow(product: GoldBarProduct) {
        if (currentState.creatingOrderId != null) return
        if (product.stock <= 0) {
            sendEffect(GoldBarListEffect.ShowToast("库存不足"))
            return
        }
        // Reads the latest tick straight from the client, not from sellPrice, so buy-now depends
        // on the tick's own usability flags.
        quoteUnavailableReason(product.metalType)?.let { message ->
            sendEffect(GoldBarListEffect.ShowToast(message))
            return
        }
        launch {
            if (!ensureLoggedIn()) return@launch
            // Buy-now always checks out a quantity of 1, passed to the checkout route as an
            // argument.
            val selection = GoldBarCheckoutSelection(productId = product.id, quantity = 1)
            sendEffect(GoldBarListEffect.NavigateToCheckout(selection.toRouteArgument()))
        }
    }

    private suspend fun ensureLoggedIn(): Boolean {
        // With no auth repository, every user counts as logged in.
        val auth = authRepository ?: return true
        if (auth.observeSession().first() != null) return true
        sendEffect(GoldBarListEffect.RequireLogin)
        return false
    }

    private fun refreshCartCount() {
        val repository = cartRepository ?: return
        launch {
            val session = authRepository?.observeSession()?.first()
            // With an auth repository but no session, the count is forced to 0 without calling the
            // cart list. With no auth repository, the list is always fetched.
            if (authRepository != null && session == null) {
                updateState { it.copy(cartCount = 0) }
                return@launch
            }
            val result = repository.getList()
            if (result is ApiResult.Success) {
                // Negative quantities count as 0, the sum is taken in Long, and the result is
                // capped at 999. Example: [2, -1, 1500] gives 1502, shown as 999. A failed fetch
                // leaves the old count.
                val count = result.data.sumOf { it.quantity.coerceAtLeast(0).toLong() }.coerceAtMost(999L).toInt()
                updateState { it.copy(cartCount = count) }
            }
        }
    }

    private fun quoteUnavailableReason(metalType: Int): String? {
        // 立即购买前校验行情：金属类型异常或报价不可用时统一阻断。
        val metal = when (metalType) {
            1 -> MetalType.GOLD
            2 -> MetalType.PLATINUM
            3 -> MetalType.SILVER
            else -> return "商品金属类型异常"
        }
        val tick = wsClient.latestTicks.value[metal]
        // Only V2 ticks allow buying. A non-V2 tick blocks the purchase even when it carries a
        // price.
        if (tick == null || !tick.isV2) return "行情更新中"
        // Uses the tick's own reason when it is not blank, otherwise the generic message.
        return if (!tick.isUsable()) tick.unavailableReason.ifBlank { "行情更新中" } else null
    }

    /**
     * Uses the same stock and delivery checks as addToCart, without the login step, so the UI can
     * disable the button ahead of time.
     */
    fun isCartDisabled(product: GoldBarProduct): Boolean =
        product.stock <= 0 || cartError(product) != null

    private fun cartError(product: GoldBarProduct): String? =
        currentState.deliveryConfigError ?: goldBarCartRestriction(
            metalType = product.metalType,
            unitWeight = product.weightGrams,
            minimumWeights = currentState.deliveryMinimumWeights,
        )

    private fun loadDeliveryConfig() {
        val repository = quoteRepository ?: return
        // If a fetch is already running, its result is left to apply and the state is not reset.
        if (deliveryConfigJob?.isActive == true) return
        // Clears the old weights and error before refetching, so a past failure does not linger
        // while the new request runs.
        updateState { it.copy(deliveryMinimumWeights = null, deliveryConfigError = null) }
        deliveryConfigJob = launch {
            when (val result = repository.getDeliveryMinimumWeights()) {
                is ApiResult.Success -> updateState { it.copy(deliveryMinimumWeights = result.data) }
                else -> {
                    val message = "履约克重配置加载失败，请下拉刷新重试"
                    updateState { it.copy(deliveryConfigError = message) }
                    sendEffect(GoldBarListEffect.ShowToast(message))
                }
            }
        }
    }

    /**
     * Mirrors the stock and quote checks in buyNow, without the login step.
     */
    fun isBuyNowDisabled(product: GoldBarProduct): Boolean =
        product.stock <= 0 || quoteUnavailableReason(product.metalType) != null

    /** 按缓存卖出价估算商品卡片金额；无有效价格时返回 "0.00"。 */
    fun estimateYuan(p: GoldBarProduct): String {
        // Unlike quoteUnavailableReason, unknown metal codes fall back to GOLD here instead of
        // being rejected.
        val metal = when (p.metalType) { 1 -> MetalType.GOLD; 2 -> MetalType.PLATINUM; 3 -> MetalType.SILVER; else -> MetalType.GOLD }
        val sell = sellPrice[metal] ?: 0.0
        // A missing price, an unparsable price or an unusable V2 tick (all stored as 0) give
        // "0.00".
        if (sell <= 0.0) return "0.00"
        // V2 metals use the server price as it is. Other metals apply the user's level benefits
        // through computeMaterialSellQuote.
        val price = if (metal in serverFinalPriceMetals) {
            sell
        } else {
            computeMaterialSellQuote(metal, sell, levelBenefits).priceYuan
        }
        return goldBarCardDisplayAmount(price, p.weightGrams).formatYuan()
    }

    /**
     * A V2 tick marks its metal as server-final and stores finalBuyYuan when the tick is usable,
     * otherwise 0. A non-V2 tick stores sellYuan. Unparsable strings become 0.
     */
    internal fun applyQuoteTick(tick: MetalMarketTick) {
        if (tick.isV2) {
            serverFinalPriceMetals += tick.metal
            sellPrice[tick.metal] = if (tick.isUsable()) tick.finalBuyYuan?.toDoubleOrNull() ?: 0.0 else 0.0
            return
        }
        // Removing the mark means a later non-V2 tick has its level benefits applied again in
        // estimateYuan.
        serverFinalPriceMetals -= tick.metal
        sellPrice[tick.metal] = tick.sellYuan.toDoubleOrNull() ?: 0.0
    }
}
