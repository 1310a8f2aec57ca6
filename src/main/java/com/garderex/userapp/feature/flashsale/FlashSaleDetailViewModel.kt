/*
 * Chooses the spec sheet's variant key, first by default and then when one dimension changes,
 * preferring variants with stock.
 */
package com.garderex.userapp.feature.flashsale

import com.garderex.userapp.core.mvi.MviViewModel
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.util.DefaultDispatcherProvider
import com.garderex.userapp.core.util.DispatcherProvider
import com.garderex.userapp.data.remote.GoldQuoteWsClient
import com.garderex.userapp.domain.model.FlashSaleProduct
import com.garderex.userapp.domain.repository.AuthRepository
import com.garderex.userapp.domain.repository.CartRepository
import com.garderex.userapp.domain.repository.FlashSaleRepository
import com.garderex.userapp.domain.repository.GoldQuoteRepository
import com.garderex.userapp.domain.repository.LockPriceRepository
import com.garderex.userapp.domain.repository.UserRepository
import com.garderex.userapp.domain.repository.WalletRepository
import com.garderex.userapp.feature.materialtopup.MaterialTopUpCoordinator
import com.garderex.userapp.feature.materialtopup.MaterialTopUpPrepareResult
import com.garderex.userapp.feature.materialtopup.MaterialTopUpRequest
import com.garderex.userapp.feature.materialtopup.MaterialTopUpSubmitResult
import com.garderex.userapp.feature.materialtopup.loadMetalAccountBalance
import kotlinx.coroutines.flow.firstOrNull

fun defaultSelectedKey(product: FlashSaleProduct): String =
    product.productValue.entries.firstOrNull { it.value.stock > 0 }?.key
        ?: product.productValue.keys.firstOrNull() ?: ""

fun resolveSelectedAttrKey(
    product: FlashSaleProduct,
    currentKey: String,
    dimIndex: Int,
    value: String,
): String {
    // Pads the key out to dimIndex so a short key can take the new value; e.g. "Red" with dimIndex
    // 1 and "L" gives "Red,L".
    val parts = currentKey.split(",").toMutableList()
    while (parts.size <= dimIndex) parts.add("")
    parts[dimIndex] = value
    val newKey = parts.joinToString(",")
    if (product.productValue.containsKey(newKey)) return newKey
    // Without an exact match, takes a key with value at dimIndex, in-stock first, else returns the
    // unmatched newKey.
    return product.productValue.keys
        .filter { it.split(",").getOrNull(dimIndex) == value }
        .firstOrNull { (product.productValue[it]?.stock ?: 0) > 0 }
        ?: product.productValue.keys
            .filter { it.split(",").getOrNull(dimIndex) == value }
            .firstOrNull()
        ?: newKey
}

/*
 * Drives a flash-sale product detail screen as an MVI view model: UI events enter through
 * handleEvent, each handler reads currentState, updates state through copy and sends one-shot
 * effects for navigation and messages. Loading the detail picks a default spec and may connect the
 * gold quote socket, and opening the spec sheet checks login and then loads the metal account
 * balance. The sheet's selection and quantity feed three flows: pre-order then navigate to
 * confirmation, add to cart, or a material top-up that is prepared, confirmed and submitted
 * through MaterialTopUpCoordinator. Busy flags such as isLoading, isPreOrdering, isAddingToCart
 * and isToppingUp are set before the coroutine starts and cleared in every result branch.
 */

/**
 * 秒杀详情 ViewModel
 * - 加载秒杀详情
 * - 管理规格选择与数量
 * - 处理立即购买（预下单）与添加购物车
 */
class FlashSaleDetailViewModel(
    private val productId: Long,
    private val repository: FlashSaleRepository,
    private val cartRepository: CartRepository? = null,
    private val authRepository: AuthRepository? = null,
    private val walletRepository: WalletRepository? = null,
    private val lockPriceRepository: LockPriceRepository? = null,
    private val goldQuoteWsClient: GoldQuoteWsClient? = null,
    private val goldQuoteRepository: GoldQuoteRepository? = null,
    private val userRepository: UserRepository? = null,
    dispatchers: DispatcherProvider = DefaultDispatcherProvider(),
    private val materialTopUpCoordinator: MaterialTopUpCoordinator = MaterialTopUpCoordinator(
        walletRepository,
        goldQuoteWsClient,
        goldQuoteRepository,
        userRepository,
        null,
        null,
        authRepository,
    ),
) : MviViewModel<FlashSaleDetailState, FlashSaleDetailEvent, FlashSaleDetailEffect>(
    initialState = FlashSaleDetailState(),
    dispatchers = dispatchers,
) {

    /**
     * Routes each event to one handler; most handlers read currentState when they run, so events
     * act on whatever product and selection are current at that moment.
     */
    override fun handleEvent(event: FlashSaleDetailEvent) {
        when (event) {
            is FlashSaleDetailEvent.Load -> loadDetail(event.productId)
            // With no action given, openSpecSheet uses BuyNow, so this event and OpenBuySpecSheet
            // leave the same specAction.
            FlashSaleDetailEvent.OpenSpecSheet -> openSpecSheet()
            FlashSaleDetailEvent.OpenCartSpecSheet -> openSpecSheet(FlashSaleDetailAction.AddToCart)
            FlashSaleDetailEvent.OpenBuySpecSheet -> openSpecSheet(FlashSaleDetailAction.BuyNow)
            FlashSaleDetailEvent.CloseSpecSheet -> updateState { it.copy(showSpecSheet = false) }
            is FlashSaleDetailEvent.SelectAttr -> selectAttr(
                dimIndex = event.dimIndex,
                value = event.value,
            )
            is FlashSaleDetailEvent.ChangeCartNum -> changeCartNum(event.delta)
            is FlashSaleDetailEvent.SetCartNum -> setCartNum(event.num)
            FlashSaleDetailEvent.BuyNow -> buyNow()
            FlashSaleDetailEvent.AddToCart -> addToCart()
            FlashSaleDetailEvent.BuyMaterial -> requestMaterialTopUp()
            is FlashSaleDetailEvent.MaterialBalanceRefreshed -> {
                // Rejects NaN, infinite and negative gram values, so a bad balance report leaves
                // the previous balance unchanged.
                val grams = event.grams
                if (!grams.isFinite() || grams < 0.0) return
                updateState { it.copy(accountBalance = grams) }
            }
            FlashSaleDetailEvent.ConfirmMaterialTopUp -> confirmMaterialTopUp()
            FlashSaleDetailEvent.DismissMaterialTopUp -> {
                // Ignored while a submit is in flight, so the confirmation stays in state until
                // confirmMaterialTopUp clears it on success or leaves it after failure.
                if (!currentState.isToppingUp) updateState { it.copy(topUpConfirmation = null) }
            }
            FlashSaleDetailEvent.Back -> sendEffect(FlashSaleDetailEffect.NavigateBack)
        }
    }

    private fun loadDetail(id: Long) {
        // A load already running swallows repeat Load events instead of starting a second request.
        if (currentState.isLoading) return
        // A reload for the same product while the spec sheet is open keeps the product, selection
        // and quantity and only refreshes the metal balance.
        val retainedProduct = currentState.product
            ?.takeIf { it.id == id && currentState.showSpecSheet }
        if (retainedProduct != null) {
            launch {
                val balance =
                    loadMetalAccountBalance(walletRepository, retainedProduct.goldsType)
                updateState { it.copy(accountBalance = balance) }
            }
            return
        }

        // Clears any earlier error so the screen shows loading rather than the old failure.
        updateState { it.copy(isLoading = true, error = null) }
        launch(dispatchers.io) {
            when (val result = repository.getProductDetail(id)) {
                is ApiResult.Success -> {
                    val product = result.data
                    // Prefers the first spec with stock, in map iteration order, then any spec,
                    // then an empty key; for example {A: stock 0, B: stock 3} selects B, and {A:
                    // stock 0} selects A.
                    val defaultKey = product.productValue.entries
                        .firstOrNull { it.value.stock > 0 }?.key
                        ?: product.productValue.entries.firstOrNull()?.key
                        ?: ""
                    // For an empty productValue map the lookup finds nothing, so selectedAttrValue
                    // is null and buyNow and addToCart later report that no spec is selected.
                    val defaultVal = product.productValue[defaultKey]
                    updateState {
                        it.copy(
                            product = product,
                            isLoading = false,
                            selectedAttrKey = defaultKey,
                            selectedAttrValue = defaultVal,
                            cartNum = 1,
                        )
                    }
                    // Only a positive goldsType connects the quote socket; when goldQuoteWsClient
                    // is null this step is skipped.
                    if (product.goldsType > 0) {
                        goldQuoteWsClient?.connect()
                    }
                }
                is ApiResult.Error -> updateState {
                    it.copy(isLoading = false, error = result.message)
                }
                is ApiResult.NetworkError -> updateState {
                    it.copy(isLoading = false, error = "网络连接失败")
                }
                else -> updateState {
                    it.copy(isLoading = false, error = "加载失败")
                }
            }
        }
    }

    private fun openSpecSheet(action: FlashSaleDetailAction = FlashSaleDetailAction.BuyNow) {
        // Does nothing until a product has loaded.
        val product = currentState.product ?: return
        launch(dispatchers.io) {
            // The login check runs only when an AuthRepository was supplied; firstOrNull gives
            // null both for a null session and for a flow that ends without emitting, and either
            // case sends the user to login.
            if (authRepository != null) {
                val session = authRepository.observeSession().firstOrNull()
                if (session == null) {
                    sendEffect(FlashSaleDetailEffect.NavigateToLogin)
                    return@launch
                }
            }
            val defaultKey = defaultSelectedKey(product)
            // Every opening resets the selection to defaultSelectedKey and the quantity to 1, and
            // records which action opened the sheet.
            updateState {
                it.copy(
                    showSpecSheet = true,
                    selectedAttrKey = defaultKey,
                    selectedAttrValue = product.productValue[defaultKey],
                    cartNum = 1,
                    specAction = action,
                )
            }
            // The balance is fetched after the sheet is shown, so the sheet appears without
            // waiting for the wallet call.
            val balance = loadMetalAccountBalance(walletRepository, product.goldsType)
            updateState { it.copy(accountBalance = balance) }
        }
    }

    private fun selectAttr(dimIndex: Int, value: String) {
        val product = currentState.product ?: return
        // resolveSelectedAttrKey builds the new key from the current key and the value chosen for
        // dimension dimIndex.
        val selectedKey = resolveSelectedAttrKey(
            product = product,
            currentKey = currentState.selectedAttrKey,
            dimIndex = dimIndex,
            value = value,
        )
        val selectedValue = product.productValue[selectedKey]
        // Quantity drops back to 1 because the newly selected spec can have less stock than the
        // old one.
        updateState {
            it.copy(
                selectedAttrKey = selectedKey,
                selectedAttrValue = selectedValue,
                cartNum = 1,
            )
        }
    }

    private fun requestMaterialTopUp() {
        val product = currentState.product ?: return
        // Per-item grams come from the selected spec's weight, or 0.0 when no spec is selected.
        val itemGold = currentState.selectedAttrValue?.weight ?: 0.0
        launch(dispatchers.io) {
            val prepared = materialTopUpCoordinator.prepare(
                MaterialTopUpRequest(
                    metalType = product.goldsType,
                    unitWeightGrams = itemGold,
                    quantity = currentState.cartNum,
                )
            )
            when (prepared) {
                is MaterialTopUpPrepareResult.Ready -> updateState {
                    it.copy(
                        accountBalance = prepared.balanceGrams,
                        topUpConfirmation = prepared.confirmation,
                    )
                }
                is MaterialTopUpPrepareResult.Blocked -> {
                    // A blocked result may still carry a fresh balance; it is applied before the
                    // message so the sheet shows current grams.
                    prepared.balanceGrams?.let { refreshed ->
                        updateState { it.copy(accountBalance = refreshed) }
                    }
                    sendEffect(FlashSaleDetailEffect.ShowError(prepared.message))
                    // Real-name navigation is sent after the error message, so the user sees why
                    // before leaving.
                    if (prepared.requiresRealName) {
                        sendEffect(FlashSaleDetailEffect.NavigateToRealName)
                    }
                }
            }
        }
    }

    private fun confirmMaterialTopUp() {
        currentState.product ?: return
        val confirmation = currentState.topUpConfirmation ?: return
        // The flag set on the next line is checked here, which stops a second tap from submitting
        // the same confirmation twice.
        if (currentState.isToppingUp) return
        updateState { it.copy(isToppingUp = true) }
        launch(dispatchers.io) {
            when (val submitted = materialTopUpCoordinator.submit(confirmation)) {
                is MaterialTopUpSubmitResult.Success -> {
                    // On success the spec sheet is kept open and the confirmation cleared before
                    // navigating to payment with the checkout data.
                    updateState {
                        it.copy(
                            showSpecSheet = true,
                            topUpConfirmation = null,
                            isToppingUp = false,
                        )
                    }
                    sendEffect(
                        FlashSaleDetailEffect.NavigateToMaterialPayment(submitted.checkout)
                    )
                }
                is MaterialTopUpSubmitResult.Failure -> {
                    // Only the busy flag is reset, so the confirmation stays available for another
                    // attempt.
                    updateState { it.copy(isToppingUp = false) }
                    sendEffect(FlashSaleDetailEffect.ShowError(submitted.message))
                }
            }
        }
    }

    private fun changeCartNum(delta: Int) {
        val maxStock = currentState.selectedAttrValue?.stock ?: 0
        // Clamps to the range 1 to stock; coerceAtLeast(1) keeps the upper bound from falling
        // below 1, which coerceIn would reject. For example 2 + 5 with stock 4 gives 4, and with
        // stock 0 any delta gives 1.
        val newNum = (currentState.cartNum + delta).coerceIn(1, maxStock.coerceAtLeast(1))
        updateState { it.copy(cartNum = newNum) }
    }

    private fun setCartNum(num: Int) {
        val maxStock = currentState.selectedAttrValue?.stock ?: 0
        // Same clamping as changeCartNum, applied to an absolute value; for example num 0 with
        // stock 10 becomes 1.
        val newNum = num.coerceIn(1, maxStock.coerceAtLeast(1))
        updateState { it.copy(cartNum = newNum) }
    }

    private fun buyNow() {
        val product = currentState.product ?: return
        // Checks both a selected spec and positive stock before any network call, sending a
        // message for each failure.
        val attr = currentState.selectedAttrValue
        if (attr == null) {
            sendEffect(FlashSaleDetailEffect.ShowError("请选择规格"))
            return
        }
        if (attr.stock <= 0) {
            sendEffect(FlashSaleDetailEffect.ShowError("产品库存不足，请选择其它"))
            return
        }
        // The sheet closes and the pre-order flag is set before the request, so the UI shows
        // progress and a repeat tap cannot reach the sheet.
        updateState { it.copy(showSpecSheet = false, isPreOrdering = true) }
        launch(dispatchers.io) {
            // The spec id goes as attrValueId and the loaded product id as seckillProductId,
            // with the quantity read when the request starts.
            when (val result = repository.preOrder(
                attrValueId = attr.id,
                seckillProductId = product.id,
                productNum = currentState.cartNum,
            )) {
                is ApiResult.Success -> {
                    // Every branch clears isPreOrdering before sending its effect.
                    updateState { it.copy(isPreOrdering = false) }
                    sendEffect(
                        FlashSaleDetailEffect.NavigateToConfirm(
                            preOrderNo = result.data.preOrderNo,
                        ),
                    )
                }
                is ApiResult.Error -> {
                    updateState { it.copy(isPreOrdering = false) }
                    sendEffect(FlashSaleDetailEffect.ShowError(result.message))
                }
                is ApiResult.NetworkError -> {
                    updateState { it.copy(isPreOrdering = false) }
                    sendEffect(FlashSaleDetailEffect.ShowError("网络连接失败"))
                }
                else -> {
                    updateState { it.copy(isPreOrdering = false) }
                    sendEffect(FlashSaleDetailEffect.ShowError("预下单失败"))
                }
            }
        }
    }

    private fun addToCart() {
        val product = currentState.product ?: return
        val attr = currentState.selectedAttrValue
        if (attr == null) {
            sendEffect(FlashSaleDetailEffect.ShowError("请选择规格"))
            return
        }
        if (attr.stock <= 0) {
            sendEffect(FlashSaleDetailEffect.ShowError("产品库存不足，请选择其它"))
            return
        }
        // The optional cart repository is copied to a local so the smart cast to non-null holds
        // inside the coroutine.
        val cartRepo = cartRepository
        if (cartRepo == null) {
            sendEffect(FlashSaleDetailEffect.ShowError("购物车服务暂不可用"))
            return
        }
        updateState { it.copy(isAddingToCart = true) }
        launch(dispatchers.io) {
            when (val result = cartRepo.addItem(
                productId = product.id,
                quantity = currentState.cartNum,
                productAttrUnique = attr.id,
            )) {
                is ApiResult.Success -> {
                    // Only success closes the sheet; failures keep it open with the selection
                    // intact, and the success text goes out through the same ShowError effect used
                    // for other messages.
                    updateState { it.copy(showSpecSheet = false, isAddingToCart = false) }
                    sendEffect(FlashSaleDetailEffect.ShowError("添加购物车成功"))
                }
                is ApiResult.Error -> {
                    updateState { it.copy(isAddingToCart = false) }
                    sendEffect(FlashSaleDetailEffect.ShowError(result.message))
                }
                is ApiResult.NetworkError -> {
                    updateState { it.copy(isAddingToCart = false) }
                    sendEffect(FlashSaleDetailEffect.ShowError("网络连接失败"))
                }
                else -> {
                    updateState { it.copy(isAddingToCart = false) }
                    sendEffect(FlashSaleDetailEffect.ShowError("加入购物车失败"))
                }
            }
        }
    }

}
