/*
 * Shows the commerce overlay a live room opens for a product, picking the loading scrim, the
 * detail bottom sheet or the spec/buy popup from `state.mode`. The composables keep no business
 * state of their own; they read `LiveProductCommerceState` and turn every tap into a
 * `LiveRoomEvent` sent through `onEvent`, so the owner of that state drives each change. Only
 * pager, scroll and interaction sources are remembered locally. The material top-up confirmation
 * and the zoomable image preview sit on top of whatever mode is shown, each controlled by its own
 * nullable field. `tradeEnabled` dims and disables every trading control but leaves the
 * customer-service icon and image browsing usable.
 */
package com.garderex.userapp.feature.live

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.garderex.userapp.core.ui.ZoomableImagePreviewDialog
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.core.util.formatFixed
import com.garderex.userapp.domain.model.Product
import com.garderex.userapp.domain.model.ProductAttrValue
import com.garderex.userapp.feature.materialtopup.MaterialTopUpConfirmDialog
import com.garderex.userapp.feature.product.BuyNowPopup
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.live_detail_cart
import userapp.shared.generated.resources.live_detail_guarantee
import userapp.shared.generated.resources.live_detail_quality
import userapp.shared.generated.resources.live_detail_service
import userapp.shared.generated.resources.live_detail_shipping
import userapp.shared.generated.resources.live_detail_spec

/**
 * Scrim behind every overlay: black with alpha byte 0x99 (153 of 255, about 60 % opacity).
 */
private val ProductOverlay = Color(0x99000000)
private val ProductSheetBg = Color(0xFFFFFFFF)
private val ProductPageBg = Color(0xFFF8F8FA)
private val ProductText = Color(0xFF0D0D0D)
private val ProductSubText = Color(0xFF4C4C4C)
private val ProductDivider = Color(0xFFF1F3F8)
private val ProductRed = Color(0xFFFA1012)
/**
 * Gradient fills for the two footer buttons; the buy gradient ends in the same red used for
 * prices.
 */
private val ProductCartBrush = Brush.horizontalGradient(listOf(Color(0xFFF5C842), Color(0xFFF0B429)))
private val ProductBuyBrush = Brush.horizontalGradient(listOf(Color(0xFFFF4D4F), ProductRed))

/**
 * Entry point of the layer; the `when` draws at most one overlay, and the two dialogs after it are
 * evaluated on every pass independently of the mode.
 */
@Composable
fun LiveProductCommerceLayer(
    state: LiveProductCommerceState,
    tradeEnabled: Boolean,
    onEvent: (LiveRoomEvent) -> Unit,
    modifier: Modifier = Modifier,
) {
    when (state.mode) {
        // NONE draws no overlay, yet a pending top-up confirmation or preview index still shows
        // its dialog below.
        LiveProductOverlayMode.NONE -> Unit
        LiveProductOverlayMode.LOADING -> ProductLoadingOverlay(
            onDismiss = { onEvent(LiveRoomEvent.CloseProductCommerce) },
            modifier = modifier,
        )
        LiveProductOverlayMode.DETAIL -> LiveProductDetailSheet(
            state = state,
            tradeEnabled = tradeEnabled,
            onEvent = onEvent,
            modifier = modifier,
        )
        // SPEC needs a loaded product; if `state.product` is null this branch renders nothing
        // rather than an empty popup.
        LiveProductOverlayMode.SPEC -> {
            val product = state.product
            if (product != null) {
                // `isCartMode` is true only for ADD_CART, so BUY_NOW and any other action drive
                // the popup in buy mode; the footer and spec card choose the action when they send
                // `OpenProductSpec`.
                BuyNowPopup(
                    product = product,
                    selectedAttrKey = state.selectedAttrKey,
                    selectedAttrValue = state.selectedAttrValue,
                    quantity = state.quantity,
                    accountBalance = state.accountBalance,
                    isCartMode = state.action == LiveProductAction.ADD_CART,
                    isSubmitting = state.isSubmitting,
                    isBalanceRefreshing = state.isMaterialBalanceRefreshing,
                    onSelectAttr = { key, value -> onEvent(LiveRoomEvent.SelectProductAttr(key, value)) },
                    onQuantityChange = { onEvent(LiveRoomEvent.ChangeProductQuantity(it)) },
                    onDismiss = { onEvent(LiveRoomEvent.CloseProductCommerce) },
                    onConfirm = { onEvent(LiveRoomEvent.ConfirmProductAction) },
                    onBuyMaterial = { onEvent(LiveRoomEvent.RequestProductMaterialTopUp) },
                )
            }
        }
    }

    // Composed after the overlay so the confirmation appears above it; dismiss and confirm only
    // emit events, and the owner of the state clears `materialTopUpConfirmation`.
    state.materialTopUpConfirmation?.let { confirmation ->
        MaterialTopUpConfirmDialog(
            confirmation = confirmation,
            isLoading = state.isMaterialTopUpSubmitting,
            onDismiss = { onEvent(LiveRoomEvent.DismissProductMaterialTopUp) },
            onConfirm = { onEvent(LiveRoomEvent.ConfirmProductMaterialTopUp) },
        )
    }

    // Uses the same `detailImages()` list as the gallery, so a page index sent by
    // `PreviewProductImage` points at the same picture here.
    val images = state.product?.detailImages().orEmpty()
    // Both an index and at least one image are required; the index is passed on as-is without a
    // bounds check in this layer.
    if (state.previewImageIndex != null && images.isNotEmpty()) {
        ZoomableImagePreviewDialog(
            images = images,
            initialPage = state.previewImageIndex,
            onDismiss = { onEvent(LiveRoomEvent.CloseProductImagePreview) },
        )
    }
}

@Composable
private fun ProductLoadingOverlay(
    onDismiss: () -> Unit,
    modifier: Modifier,
) {
    // The whole scrim is the dismiss target, so a tap anywhere while loading closes the overlay
    // via `CloseProductCommerce`.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(ProductOverlay)
            .noRippleClickable(onDismiss)
            .testTag("live_product_loading"),
        contentAlignment = Alignment.Center,
    ) {
        CircularProgressIndicator(color = Color(0xFFF6BE21))
    }
}

@Composable
private fun LiveProductDetailSheet(
    state: LiveProductCommerceState,
    tradeEnabled: Boolean,
    onEvent: (LiveRoomEvent) -> Unit,
    modifier: Modifier,
) {
    // Taps on the scrim outside the sheet close the commerce layer.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(ProductOverlay)
            .noRippleClickable { onEvent(LiveRoomEvent.CloseProductCommerce) }
            .testTag("live_product_detail"),
    ) {
        // The sheet fills the bottom 75 % of the screen; its empty no-ripple click handler
        // consumes taps so touches inside the sheet never reach the scrim and close it.
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .fillMaxHeight(0.75f)
                .clip(AppShapes.bottomSheet)
                .background(ProductSheetBg)
                .noRippleClickable { },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Three states in order: still loading (no product, no error), failed (no product,
            // error set), loaded (product present, whatever the error field holds).
            when {
                state.product == null && state.error == null -> {
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center,
                    ) {
                        CircularProgressIndicator(color = Color(0xFFF6BE21))
                    }
                }
                // A null error cannot reach here given the first branch, and `orEmpty()` only
                // satisfies the non-null parameter.
                state.product == null -> ProductDetailError(
                    message = state.error.orEmpty(),
                    onRetry = { onEvent(LiveRoomEvent.RetryProductDetail) },
                )
                else -> ProductDetailContent(
                    product = state.product,
                    selectedAttrValue = state.selectedAttrValue,
                    selectedAttrKey = state.selectedAttrKey,
                    tradeEnabled = tradeEnabled,
                    onEvent = onEvent,
                )
            }
        }
    }
}

@Composable
private fun ProductDetailContent(
    product: Product,
    selectedAttrValue: ProductAttrValue?,
    selectedAttrKey: String,
    tradeEnabled: Boolean,
    onEvent: (LiveRoomEvent) -> Unit,
) {
    // The body takes the remaining height and scrolls, while the footer stays pinned below it.
    Column(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState()),
        ) {
            val images = product.detailImages()
            ProductGallery(
                images = images,
                onPreview = { onEvent(LiveRoomEvent.PreviewProductImage(it)) },
            )
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(ProductPageBg)
                    .padding(horizontal = AppSpacing.medium, vertical = AppSpacing.small),
                verticalArrangement = Arrangement.spacedBy(AppSpacing.compact),
            ) {
                ProductPriceCard(product = product, selectedAttrValue = selectedAttrValue)
                // Tapping the spec row always opens the spec popup in BUY_NOW mode, unlike the
                // footer which can choose ADD_CART.
                ProductSpecCard(
                    product = product,
                    selectedAttrValue = selectedAttrValue,
                    selectedAttrKey = selectedAttrKey,
                    tradeEnabled = tradeEnabled,
                    onClick = { onEvent(LiveRoomEvent.OpenProductSpec(LiveProductAction.BUY_NOW)) },
                )
                ProductDeliveryCard(product = product)
            }
        }
        // Footer sits outside the scrolling column so the action buttons stay visible.
        ProductDetailFooter(
            tradeEnabled = tradeEnabled,
            onEvent = onEvent,
        )
    }
}

@Composable
private fun ProductGallery(
    images: List<String>,
    onPreview: (Int) -> Unit,
) {
    // With no images a grey 280 dp block keeps the same height, so the cards below do not jump
    // when images arrive.
    if (images.isEmpty()) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(280.dp)
                .background(Color(0xFFF3F4F6)),
        )
        return
    }
    // Page count is read through a lambda, so the pager follows the current list size on
    // recomposition.
    val pagerState = rememberPagerState(pageCount = { images.size })
    Box(modifier = Modifier.fillMaxWidth().height(280.dp)) {
        // Each page reports its own index to `onPreview`, which feeds `previewImageIndex` for the
        // zoom dialog.
        HorizontalPager(state = pagerState, modifier = Modifier.fillMaxSize()) { page ->
            AsyncImage(
                model = images[page],
                contentDescription = null,
                modifier = Modifier
                    .fillMaxSize()
                    .clickable { onPreview(page) },
                contentScale = ContentScale.Crop,
            )
        }
        // The counter is 1-based and only shown for two or more images: page 0 of 3 reads "1/3".
        if (images.size > 1) {
            Text(
                text = "${pagerState.currentPage + 1}/${images.size}",
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(end = AppSpacing.medium, bottom = AppSpacing.small)
                    .clip(AppShapes.pill)
                    .background(Color(0x73000000))
                    .padding(horizontal = AppSpacing.small, vertical = AppSpacing.micro),
                color = Color.White,
                style = AppTypography.assistLabel,
            )
        }
    }
}

@Composable
private fun ProductPriceCard(
    product: Product,
    selectedAttrValue: ProductAttrValue?,
) {
    // Amounts held as fen are divided by 100.0 for display, e.g. 1250 fen becomes 12.5; values
    // taken from the selected SKU are used as they are.
    val fixed = product.pricingMode.isFixed
    val materialPrice = selectedAttrValue?.price ?: (product.laborCostPerGram.fen / 100.0)
    val additional = selectedAttrValue?.additionalAmount ?: (product.additionalAmount.fen / 100.0)
    // Fixed-price mode prefers a positive SKU `fixedUnitPrice`, else the product's store price.
    // Otherwise a positive SKU `storePrice` wins, then the SKU's `calcUnitPrice()`, then a
    // positive product store price, and finally `product.price`. Example: non-fixed, SKU store
    // price 0.0 → `calcUnitPrice()` is shown.
    val displayPrice = when {
        fixed && selectedAttrValue != null && selectedAttrValue.fixedUnitPrice.fen > 0L ->
            selectedAttrValue.fixedUnitPrice.formatYuan()
        fixed -> product.storePrice.formatYuan()
        selectedAttrValue != null && selectedAttrValue.storePrice > 0.0 ->
            formatFixed(selectedAttrValue.storePrice, 2)
        selectedAttrValue != null -> formatFixed(selectedAttrValue.calcUnitPrice(), 2)
        product.storePrice.fen > 0L -> product.storePrice.formatYuan()
        else -> product.price.formatYuan()
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(AppShapes.card)
            .background(AppColors.surface)
            .padding(AppSpacing.medium),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.Bottom) {
            Text("", color = ProductRed, fontWeight = FontWeight.Bold, style = AppTypography.smallSymbol)
            Spacer(Modifier.width(AppSpacing.micro))
            Text(displayPrice, color = ProductRed, fontWeight = FontWeight.Bold, style = AppTypography.keyData)
        }
        Spacer(Modifier.height(AppSpacing.tiny))
        // Fixed pricing shows one hint line; other modes show the material and additional amounts,
        // each to two decimals.
        if (fixed) {
            Text("", color = ProductSubText, style = AppTypography.hint)
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(AppSpacing.small), verticalAlignment = Alignment.Top) {
                Text("" + formatFixed(materialPrice, 2) + "", color = ProductSubText, style = AppTypography.hint)
                Text("" + formatFixed(additional, 2) + "", color = ProductSubText, style = AppTypography.hint)
            }
        }
        Spacer(Modifier.height(AppSpacing.small))
        Text(
            text = product.name.ifBlank { "" },
            color = ProductText,
            fontWeight = FontWeight.Bold,
            style = AppTypography.pageTitle,
        )
    }
}

@Composable
private fun ProductSpecCard(
    product: Product,
    selectedAttrValue: ProductAttrValue?,
    selectedAttrKey: String,
    tradeEnabled: Boolean,
    onClick: () -> Unit,
) {
    // Prefer the selected SKU's weight text, then its numeric weight, then the product's own values.
    val weight = selectedAttrValue?.weightText?.takeIf { it.isNotBlank() }
        ?: selectedAttrValue?.weight?.takeIf { it > 0.0 }?.let { formatFixed(it, 3).trimEnd('0') }
        ?: product.weightText.takeIf { it.isNotBlank() }
        ?: formatFixed(product.weightGrams, 3).trimEnd('0')
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(AppShapes.card)
            .background(AppColors.surface)
            .padding(AppSpacing.medium),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The quality/weight row appears only for non-fixed pricing, where weight matters to the
        // price.
        if (!product.pricingMode.isFixed) {
            // Entries are added only when present: a metal label for codes 1–3 and a weight that
            // is non-blank and not exactly "0". `trimEnd('0')` strips trailing zero characters, so
            // "2.500" becomes "2.5".
            val details = buildList {
                metalLabel(product.metalType)?.let { add("" + it) }
                weight.takeIf { it.isNotBlank() && it != "0" }?.let { add("" + it + "") }
            }
            // Entries are joined with four spaces; an empty list still draws the row with its
            // icon.
            ProductInfoRow(Res.drawable.live_detail_quality, details.joinToString("    "))
            HorizontalDivider(modifier = Modifier.padding(top = AppSpacing.small), color = ProductDivider)
        }
        // When trading is off the row is drawn at 45 % opacity and ignores clicks, matching the
        // footer buttons.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .alpha(if (tradeEnabled) 1f else 0.45f)
                .clickable(enabled = tradeEnabled, onClick = onClick)
                .padding(top = AppSpacing.small),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Image(painterResource(Res.drawable.live_detail_spec), null, Modifier.size(20.dp))
            Spacer(Modifier.width(AppSpacing.small))
            Text("", color = ProductSubText, style = AppTypography.hint)
            Spacer(Modifier.width(AppSpacing.small))
            // The selected SKU key takes the free width and is cut to one ellipsized line so the
            // trailing symbol stays visible.
            Text(
                text = selectedAttrKey.ifBlank { "" },
                modifier = Modifier.weight(1f),
                color = ProductSubText,
                style = AppTypography.hint,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Text("", color = Color(0xFF9CA3AF), style = AppTypography.symbol)
        }
    }
}

@Composable
private fun ProductDeliveryCard(product: Product) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(AppShapes.card)
            .background(AppColors.surface)
            .padding(AppSpacing.medium),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // A blank `deliveryHours` falls back to "72" before the rest of the fixed text is
        // appended.
        ProductInfoRow(
            iconRes = Res.drawable.live_detail_shipping,
            text = "${product.deliveryHours.ifBlank { "72" }}\u5c0f\u65f6\u5185\u53d1\u8d27    \u5e7f\u4e1c\u6df1\u5733",
        )
        HorizontalDivider(modifier = Modifier.padding(top = AppSpacing.small), color = ProductDivider)
        Spacer(Modifier.height(AppSpacing.small))
        ProductInfoRow(
            iconRes = Res.drawable.live_detail_guarantee,
            text = "\u4e70\u7684\u653e\u5fc3\uff0c\u7528\u7684\u79f0\u5fc3    \u5e73\u53f0\u6709\u4fdd\u969c",
        )
    }
}

/**
 * Shared icon-plus-text line used by the spec and delivery cards, with a 20 dp icon.
 */
@Composable
private fun ProductInfoRow(
    iconRes: DrawableResource,
    text: String,
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Image(painterResource(iconRes), null, Modifier.size(20.dp))
        Spacer(Modifier.width(AppSpacing.small))
        Text(
            text,
            color = ProductSubText,
            lineHeight = AppTypography.hint.lineHeight,
            style = AppTypography.hint,
        )
    }
}

/**
 * `navigationBarsPadding` keeps the buttons above the system navigation bar.
 */
@Composable
private fun ProductDetailFooter(
    tradeEnabled: Boolean,
    onEvent: (LiveRoomEvent) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(AppColors.surface)
            .navigationBarsPadding()
            .padding(AppSpacing.small),
        horizontalArrangement = Arrangement.spacedBy(AppSpacing.small),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Customer service stays available even when trading is off; the cart icon is gated by
        // `tradeEnabled`.
        FooterIcon(Res.drawable.live_detail_service, "") { onEvent(LiveRoomEvent.OpenCustomerService) }
        FooterIcon(Res.drawable.live_detail_cart, "", tradeEnabled) { onEvent(LiveRoomEvent.OpenCart) }
        // Both buttons open the same spec popup and differ only in the action they send, which
        // later decides `isCartMode`.
        ProductActionButton(
            text = "加入购物车",
            brush = ProductCartBrush,
            enabled = tradeEnabled,
            modifier = Modifier.weight(1f),
            onClick = { onEvent(LiveRoomEvent.OpenProductSpec(LiveProductAction.ADD_CART)) },
        )
        ProductActionButton(
            text = "立即购买",
            brush = ProductBuyBrush,
            enabled = tradeEnabled,
            modifier = Modifier.weight(1f),
            onClick = { onEvent(LiveRoomEvent.OpenProductSpec(LiveProductAction.BUY_NOW)) },
        )
    }
}

/**
 * `enabled` defaults to true, so callers that omit it get an icon that is always tappable and
 * fully opaque.
 */
@Composable
private fun FooterIcon(
    iconRes: DrawableResource,
    label: String,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    Column(
        modifier = Modifier
            .width(42.dp)
            .alpha(if (enabled) 1f else 0.45f)
            .clickable(enabled = enabled, onClick = onClick),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Image(painterResource(iconRes), null, Modifier.size(22.dp))
        Spacer(Modifier.height(AppSpacing.micro))
        Text(label, color = ProductSubText, style = AppTypography.assistLabel, maxLines = 1)
    }
}

/**
 * Minimum height is 44 dp; clipping before background and click keeps both the fill and the touch
 * feedback inside the pill shape.
 */
@Composable
private fun ProductActionButton(
    text: String,
    brush: Brush,
    enabled: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    Box(
        modifier = modifier
            .heightIn(min = 44.dp)
            .alpha(if (enabled) 1f else 0.45f)
            .clip(AppShapes.pill)
            .background(brush)
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = Color.White, fontWeight = FontWeight.SemiBold, style = AppTypography.compactAction)
    }
}

/**
 * Full-sheet error view; a blank message falls back to a default text.
 */
@Composable
private fun ProductDetailError(
    message: String,
    onRetry: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(message.ifBlank { "" }, color = ProductSubText, style = AppTypography.body)
        Spacer(Modifier.height(AppSpacing.large))
        // The retry button sends `RetryProductDetail`; the sheet returns to the spinner only if
        // the state clears the error.
        Text(
            text = "",
            modifier = Modifier
                .clip(AppShapes.card)
                .background(Color(0xFFF6BE21))
                .clickable(onClick = onRetry)
                .padding(horizontal = AppSpacing.section, vertical = AppSpacing.small),
            color = ProductText,
            fontWeight = FontWeight.SemiBold,
            style = AppTypography.compactAction,
        )
    }
}

/**
 * Blank slider entries are dropped; if none remain, the single `imageUrl` is used when non-blank,
 * else the list is empty. Example: slider ["", ""] with imageUrl "x" gives ["x"].
 */
private fun Product.detailImages(): List<String> {
    val slider = sliderImages.filter { it.isNotBlank() }
    return slider.ifEmpty { listOf(imageUrl).filter { it.isNotBlank() } }
}

/**
 * Only metal codes 1, 2 and 3 produce a label; any other code returns null and the spec card
 * leaves that entry out.
 */
private fun metalLabel(metalType: Int): String? = when (metalType) {
    1 -> ""
    2 -> ""
    3 -> ""
    else -> null
}

/**
 * Click without ripple or other indication; the interaction source is remembered per call site,
 * which is why this modifier must be called from a composable.
 */
@Composable
private fun Modifier.noRippleClickable(onClick: () -> Unit): Modifier {
    val interactionSource = remember { MutableInteractionSource() }
    return clickable(interactionSource = interactionSource, indication = null, onClick = onClick)
}
