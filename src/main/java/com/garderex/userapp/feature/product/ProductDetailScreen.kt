/*
 * The product detail page: loads the product through GetProductDetailUseCase and shows its images,
 * price, weight and description. Add to cart and buy now open BuyNowPopup for the spec and
 * quantity and then run AddToCartRoutine or BuyNowRoutine; a live room source rides along. The
 * route's initial action opens the popup at once. A metal balance short of the spec's weight ×
 * quantity is topped up through MaterialTopUpCoordinator and its confirm dialog, then the top-up
 * checkout.
 */
package com.garderex.userapp.feature.product

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import coil3.compose.AsyncImage
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.ui.AppPageScaffold
import com.garderex.userapp.core.ui.AppPrimaryButton
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.core.util.toSafeUserMessage
import com.garderex.userapp.data.remote.dto.defaultSelectKey
import com.garderex.userapp.domain.model.CheckoutLiveSource
import com.garderex.userapp.domain.model.Product
import com.garderex.userapp.domain.repository.CartRepository
import com.garderex.userapp.domain.repository.OrderRepository
import com.garderex.userapp.domain.repository.WalletRepository
import com.garderex.userapp.domain.usecase.GetProductDetailUseCase
import com.garderex.userapp.feature.materialtopup.MaterialTopUpCheckout
import com.garderex.userapp.feature.materialtopup.MaterialTopUpConfirmDialog
import com.garderex.userapp.feature.materialtopup.MaterialTopUpConfirmation
import com.garderex.userapp.feature.materialtopup.MaterialTopUpCoordinator
import com.garderex.userapp.feature.materialtopup.MaterialTopUpPrepareResult
import com.garderex.userapp.feature.materialtopup.MaterialTopUpRequest
import com.garderex.userapp.feature.materialtopup.MaterialTopUpSubmitResult
import com.garderex.userapp.feature.materialtopup.loadMetalAccountBalance
import com.garderex.userapp.navigation.AppRoutes
import kotlinx.coroutines.launch

/**
 * Holds all page state locally. It loads the product once per productId, drives BuyNowPopup
 * through popupCartMode, and sends add-to-cart or buy-now work to the routines, which receive the
 * state holders themselves. A metal shortfall goes through the coordinator's prepare and submit
 * steps before onBuyMaterial.
 */
@Composable
fun ProductDetailScreen(
    productId: Long,
    liveRoomId: Long,
    liveSessionId: Long,
    initialAction: ProductDetailInitialAction,
    getProductDetail: GetProductDetailUseCase,
    cartRepository: CartRepository,
    orderRepository: OrderRepository,
    walletRepository: WalletRepository,
    materialTopUpCoordinator: MaterialTopUpCoordinator,
    onBack: () -> Unit,
    onBuyNow: (String) -> Unit,
    onOpenCart: () -> Unit,
    onOpenReviews: (Long) -> Unit,
    onBuyMaterial: (MaterialTopUpCheckout, (Double) -> Unit) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    // product and loadError use plain remember, so they start empty again whenever this composable
    // re-enters composition, and the productId effect then fetches again.
    var product by remember { mutableStateOf<Product?>(null) }
    var loadError by remember { mutableStateOf<String?>(null) }
    // The popup outlives a material top-up's pages, so it is open again when the page comes back.
    var popupCartMode by rememberSaveable { mutableStateOf<Boolean?>(null) }
    // A comma-joined list of chosen spec values, one slot per dimension, used as the key into
    // product.productValue.
    var selectedKey by rememberSaveable { mutableStateOf("") }
    // Kept as the state object rather than a delegated Int because the routines are given the
    // holder itself, not a snapshot of the number.
    val quantity = rememberSaveable { mutableIntStateOf(1) }
    // Saveable, so the route's initial action opens the popup only after the first successful
    // load. A reload after restoration does not reopen it.
    var initialActionDone by rememberSaveable { mutableStateOf(false) }
    // Guards against a second submit while a cart or order request is in flight. It is handed to
    // the routines as a holder.
    val creatingOrder = remember { mutableStateOf(false) }
    // Any non-null message here is shown once as a snackbar by the effect below, then cleared.
    val toast = remember { mutableStateOf<String?>(null) }
    // Stays 0.0 until the metal balance is read or a top-up result sets it.
    var balance by remember { mutableDoubleStateOf(0.0) }
    var topUp by remember { mutableStateOf<MaterialTopUpConfirmation?>(null) }
    var toppingUp by remember { mutableStateOf(false) }
    // Null unless both live ids form a valid source. It is rebuilt on every recomposition from the
    // route arguments.
    val liveSource = CheckoutLiveSource(liveRoomId, liveSessionId).takeIf { it.isValid }

    // Opening the popup always resets the selection. Any previous spec and quantity are discarded.
    fun openPopup(cartMode: Boolean, loaded: Product) {
        // Falls back to the first key in productValue when the default key is blank, and to ""
        // when the product has no specs at all.
        selectedKey = defaultSelectKey(loaded.productValue).ifBlank { loaded.productValue.keys.firstOrNull().orEmpty() }
        quantity.intValue = 1
        // Setting the mode is what makes the popup appear: true means cart, false means buy now.
        popupCartMode = cartMode
    }
    // The balance is read whenever the popup shows, also when the page is back from a top-up.
    LaunchedEffect(product, popupCartMode) {
        // Copied to a local because a delegated var cannot be smart-cast after the null check.
        val loaded = product
        // Fixed-price products skip the read. The effect restarts on every popup open, but closing
        // the popup (null) does not trigger a read.
        if (loaded != null && popupCartMode != null && !loaded.pricingMode.isFixed) balance = loadMetalAccountBalance(walletRepository, loaded.metalType)
    }

    // A different productId cancels the running load and starts a new one. A recomposition with
    // the same id does not reload.
    LaunchedEffect(productId) {
        when (val result = getProductDetail(GetProductDetailUseCase.Params(productId))) {
            is ApiResult.Success -> {
                product = result.data
                // The initial action fires only on the first success. An error leaves
                // initialActionDone false, so a later successful load can still open the popup.
                if (!initialActionDone) when (initialAction) {
                    ProductDetailInitialAction.AddCart -> openPopup(true, result.data)
                    ProductDetailInitialAction.BuyNow -> openPopup(false, result.data)
                    ProductDetailInitialAction.None -> Unit
                }
                initialActionDone = true
            }
            is ApiResult.Error -> loadError = result.message.toSafeUserMessage()
            else -> loadError = "网络异常，请稍后重试"
        }
    }
    // Keyed on the message. A new message cancels the snackbar being shown and displays the new
    // one instead.
    LaunchedEffect(toast.value) {
        toast.value?.let {
            snackbarHostState.showSnackbar(it)
            // Clearing after the snackbar finishes lets the same text be posted again later.
            // Without it, the key would not change and the repeat would be ignored.
            toast.value = null
        }
    }

    AppPageScaffold(
        title = "商品详情",
        pagePath = AppRoutes.productDetail(productId, liveRoomId, initialAction.routeValue, liveSessionId),
        onBack = onBack,
        snackbarHost = { SnackbarHost(snackbarHostState) },
        bottomBar = {
            val loaded = product
            if (loaded != null) {
                // The action bar exists only once a product has loaded. There is nothing to add or
                // buy before that.
                Row(
                    Modifier.fillMaxWidth().background(AppColors.surface).padding(AppSpacing.medium),
                    horizontalArrangement = Arrangement.spacedBy(AppSpacing.small),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    TextButton(onClick = onOpenCart, modifier = Modifier.testTag("product_detail_cart")) { Text("购物车", color = AppColors.textBody) }
                    // Each tap reopens the popup in cart mode with the default spec and a quantity
                    // of 1.
                    OutlinedButton(onClick = { openPopup(true, loaded) }, modifier = Modifier.weight(1f).testTag("product_detail_add_cart")) {
                        Text("加入购物车", color = AppColors.textBody)
                    }
                    AppPrimaryButton(text = "立即购买", onClick = { openPopup(false, loaded) }, modifier = Modifier.weight(1f), testTag = "product_detail_buy_now")
                }
            }
        },
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding).background(AppColors.background)) {
            val loaded = product
            // A loaded product wins over an error, and the spinner shows only while neither is
            // set.
            when {
                loaded != null -> Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
                    // Uses the first slider image, or the main imageUrl when the slider list is
                    // empty.
                    AsyncImage(model = loaded.sliderImages.firstOrNull() ?: loaded.imageUrl, contentDescription = loaded.name, modifier = Modifier.fillMaxWidth().aspectRatio(1f))
                    Column(Modifier.fillMaxWidth().background(AppColors.surface).padding(AppSpacing.medium), verticalArrangement = Arrangement.spacedBy(AppSpacing.small)) {
                        Text("¥${loaded.price.formatYuan()}", color = AppColors.price, style = AppTypography.sectionTitle, modifier = Modifier.testTag("product_detail_price"))
                        Text(loaded.name, color = AppColors.textPrimary, fontWeight = FontWeight.Bold, modifier = Modifier.testTag("product_detail_name"))
                        if (loaded.weightText.isNotBlank()) Text(loaded.weightText, color = AppColors.textSecondary, style = AppTypography.hint)
                        Text("已售 ${loaded.sales}", color = AppColors.textSecondary, style = AppTypography.hint)
                        loaded.merchant?.let { Text(it.merchantName, color = AppColors.textBody, style = AppTypography.hint) }
                    }
                    TextButton(onClick = { onOpenReviews(loaded.id) }, modifier = Modifier.testTag("product_detail_reviews")) {
                        Text("商品评价 ›", color = AppColors.textBody)
                    }
                    if (loaded.description.isNotBlank()) {
                        Text(loaded.description, color = AppColors.textBody, modifier = Modifier.padding(AppSpacing.medium))
                    }
                }
                // orEmpty is only for the type, since a delegated var is not smart-cast. This
                // branch is reached only when loadError is non-null.
                loadError != null -> Text(loadError.orEmpty(), color = AppColors.textSecondary, modifier = Modifier.align(Alignment.Center))
                else -> CircularProgressIndicator(color = AppColors.actionGold, modifier = Modifier.align(Alignment.Center))
            }
            // Local copy so the null check smart-casts for the popup below.
            val cartMode = popupCartMode
            if (loaded != null && cartMode != null) {
                // Null when the key matches no spec, for example a key with an unfilled dimension.
                // Callers then fall back to the product-level weight and attrValueId.
                val selectedValue = loaded.productValue[selectedKey]
                // Choosing a spec rewrites one slot of the comma list and resets the quantity to
                // 1. For example, "" with dimIndex 1 and value "M" splits to [""], is padded to
                // ["", ""], becomes ["", "M"], and joins to ",M". Quantity changes are clamped to
                // at least 1, and dismissing sets the mode back to null, which hides the popup.
                BuyNowPopup(
                    product = loaded,
                    selectedAttrKey = selectedKey,
                    selectedAttrValue = selectedValue,
                    quantity = quantity.intValue,
                    accountBalance = balance,
                    isCartMode = cartMode,
                    isSubmitting = creatingOrder.value,
                    onSelectAttr = { dimIndex, value ->
                        val parts = selectedKey.split(",").toMutableList()
                        while (parts.size <= dimIndex) parts += ""
                        parts[dimIndex] = value
                        selectedKey = parts.joinToString(",")
                        quantity.intValue = 1
                    },
                    onQuantityChange = { quantity.intValue = it.coerceAtLeast(1) },
                    onDismiss = { popupCartMode = null },
                    onConfirm = {
                        if (!hasSufficientPurchaseStock(loaded, selectedValue, quantity.intValue)) {
                            // The stock check runs before the in-flight guard, so a shortage only
                            // toasts and never marks a submit as started.
                            toast.value = "库存不足"
                        } else if (!creatingOrder.value) {
                            // Set synchronously before launching, so a second tap arriving before
                            // the coroutine runs is already refused.
                            creatingOrder.value = true
                            // When no spec matches the key, the product's own attrValueId is used.
                            val attrId = selectedValue?.id ?: loaded.attrValueId
                            scope.launch {
                                if (cartMode) {
                                    AddToCartRoutine(cartRepository, loaded, attrId, liveSource, quantity, creatingOrder, toast).run()
                                } else {
                                    BuyNowRoutine(attrId, loaded, liveSource, orderRepository, onBuyNow, quantity, creatingOrder, toast).run()
                                }
                                // The popup closes once the routine's run() returns, in both cart
                                // and buy-now mode.
                                popupCartMode = null
                            }
                        }
                    },
                    onBuyMaterial = {
                        scope.launch {
                            // Weight comes from the selected spec, or from weightGrams when none
                            // matches. The coordinator receives it together with the metal type
                            // and the current quantity.
                            val request = MaterialTopUpRequest(loaded.metalType, selectedValue?.weight ?: loaded.weightGrams, quantity.intValue)
                            // Ready stores the balance and opens the confirm dialog. Blocked may
                            // still refresh the balance when one is returned, and always posts its
                            // message as a toast.
                            when (val prepared = materialTopUpCoordinator.prepare(request)) {
                                is MaterialTopUpPrepareResult.Ready -> { balance = prepared.balanceGrams; topUp = prepared.confirmation }
                                is MaterialTopUpPrepareResult.Blocked -> { prepared.balanceGrams?.let { balance = it }; toast.value = prepared.message }
                            }
                        }
                    },
                )
            }
            // The confirm dialog is shown exactly while topUp holds a confirmation, and dismissing
            // it simply clears that value.
            topUp?.let { confirmation ->
                MaterialTopUpConfirmDialog(confirmation, toppingUp, onDismiss = { topUp = null }, onConfirm = {
                    toppingUp = true
                    scope.launch {
                        // Success closes the dialog and passes the checkout on, along with a
                        // callback that writes the new balance back into this page. Failure keeps
                        // the dialog open and only toasts the message.
                        when (val submitted = materialTopUpCoordinator.submit(confirmation)) {
                            is MaterialTopUpSubmitResult.Success -> { topUp = null; onBuyMaterial(submitted.checkout) { balance = it } }
                            is MaterialTopUpSubmitResult.Failure -> toast.value = submitted.message
                        }
                        // Reset after either outcome, so the dialog's confirm action can be used
                        // again after a failure.
                        toppingUp = false
                    }
                })
            }
        }
    }
}
