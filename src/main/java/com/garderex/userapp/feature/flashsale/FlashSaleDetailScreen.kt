/*
 * Renders a flash-sale product detail from FlashSaleDetailViewModel: a header with the back arrow
 * and title, the product image, its price, sales and stock, the purchase-flow steps and the rich
 * description, with a footer that opens the spec sheet for the cart or for buying now. The spec
 * sheet and the material top-up dialog show while the state asks for them, and every effect goes
 * through FlashSaleDetailEffectCollector to the caller's navigation callbacks.
 */
package com.garderex.userapp.feature.flashsale

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil3.compose.AsyncImage
import com.garderex.userapp.core.ui.AppSnackbarHost
import com.garderex.userapp.core.ui.CommonStatusContent
import com.garderex.userapp.core.ui.inferCommonStatusType
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.core.util.HtmlContent
import com.garderex.userapp.domain.model.FlashSaleProduct
import com.garderex.userapp.feature.materialtopup.MaterialTopUpCheckout
import com.garderex.userapp.feature.materialtopup.MaterialTopUpConfirmDialog

/**
 * Gold shared by the status text, stepper circles, spinner and buy button.
 */
private val DetailGold = AppColors.actionGold
/**
 * Red used only for the summary price.
 */
private val DetailRed = Color(0xFFE84C3D)

/**
 * Detail page for one flash-sale product id. collectAsStateWithLifecycle stops reading state while
 * the lifecycle is below STARTED. Every tap becomes a FlashSaleDetailEvent. Navigation, login and
 * real-name prompts, material payment and messages come back as effects through
 * FlashSaleDetailEffectCollector, which is why the optional callbacks can default to no-ops.
 */
@Composable
fun FlashSaleDetailScreen(
    productId: Long,
    viewModel: FlashSaleDetailViewModel,
    onBack: () -> Unit,
    onNavigateToConfirm: (preOrderNo: String) -> Unit,
    onRequireLogin: () -> Unit = {},
    onRequireRealName: () -> Unit = {},
    onNavigateMaterialPayment: (checkout: MaterialTopUpCheckout, onBalanceRefreshed: ((Double) -> Unit)?) -> Unit = { _, _ -> },
) {
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val snackbarHostState = remember { SnackbarHostState() }

    // Keyed on the product id, so a new product loads once and recomposition loads nothing.
    LaunchedEffect(productId) { viewModel.sendEvent(FlashSaleDetailEvent.Load(productId)) }
    // Keyed only on the view model, unlike the load above, so a new productId keeps the running
    // collector and its captured callbacks.
    LaunchedEffect(viewModel) {
        viewModel.effect.collect(
            FlashSaleDetailEffectCollector(
                onNavigateToConfirm = onNavigateToConfirm,
                snackbarHostState = snackbarHostState,
                onBack = onBack,
                onRequireLogin = onRequireLogin,
                onRequireRealName = onRequireRealName,
                onNavigateMaterialPayment = onNavigateMaterialPayment,
                viewModel = viewModel,
            )
        )
    }

    Box(Modifier.fillMaxSize().background(AppColors.background)) {
        Column(Modifier.fillMaxSize()) {
            Box(Modifier.fillMaxWidth().background(Color.White).heightIn(min = 44.dp).padding(horizontal = AppSpacing.large)) {
                // The arrow sends Back instead of calling onBack; onBack is reached only through
                // the collector.
                Box(Modifier.align(Alignment.CenterStart).clickable { viewModel.sendEvent(FlashSaleDetailEvent.Back) }) {
                    flashSaleDetailBackIcon()
                }
                Box(Modifier.align(Alignment.Center)) { flashSaleDetailTitle("商品详情") }
            }
            val product = state.product
            // A spinner shows only while loading with no product. Once a product is present, a
            // reload keeps it on screen. With no product and no load in progress, the status view
            // appears, and its retry reloads the same productId.
            when {
                state.isLoading && product == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = DetailGold)
                }
                // The status type is inferred from the error text; with no error the description
                // falls back to "商品信息加载失败".
                product == null -> CommonStatusContent(
                    type = inferCommonStatusType("", state.error.orEmpty()),
                    onAction = { viewModel.sendEvent(FlashSaleDetailEvent.Load(productId)) },
                    modifier = Modifier.fillMaxSize(),
                    description = state.error ?: "商品信息加载失败",
                )
                else -> {
                    // weight(1f) gives the list whatever height the header and footer leave, so
                    // the footer stays pinned at the bottom.
                    LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
                        item(key = "hero") {
                            // Uses the first non-blank slider image, or product.image when every
                            // slider entry is blank or there are none.
                            AsyncImage(
                                model = product.sliderImages.firstOrNull { it.isNotBlank() } ?: product.image,
                                contentDescription = product.storeName,
                                contentScale = ContentScale.Crop,
                                modifier = Modifier.fillMaxWidth().height(FlashSaleDetailLayout.HeroHeight),
                            )
                        }
                        item(key = "summary") { FlashSaleDetailSummary(product) }
                        // Each section has a fixed key, so list items keep their identity when the
                        // product state updates.
                        item(key = "flow", content = flashSaleDetailStepperItem)
                        // The rich description item exists only when the content is non-blank.
                        if (product.content.isNotBlank()) {
                            item(key = "content") {
                                HtmlContent(product.content, Modifier.fillMaxWidth().background(Color.White).padding(AppSpacing.large))
                            }
                        }
                    }
                    // Both buttons are disabled while a pre-order or cart request runs. Neither
                    // buys anything directly; each only opens the spec sheet, and the request
                    // starts from the sheet's confirm.
                    FlashSaleDetailFooter(
                        busy = state.isPreOrdering || state.isAddingToCart,
                        onAddToCart = { viewModel.sendEvent(FlashSaleDetailEvent.OpenCartSpecSheet) },
                        onBuyNow = { viewModel.sendEvent(FlashSaleDetailEvent.OpenBuySpecSheet) },
                    )
                }
            }
        }
        // Lifted by the footer height so messages appear above the buttons instead of over them.
        AppSnackbarHost(snackbarHostState, Modifier.align(Alignment.BottomCenter).padding(bottom = FlashSaleDetailLayout.FooterHeight))
    }

    // Read again outside the Box so the null check below smart-casts it for the sheet.
    val product = state.product
    // Needs both the flag and a loaded product, so the sheet disappears if the product becomes
    // null while the flag is still set.
    if (state.showSpecSheet && product != null) {
        // The selection, count, balance and busy state are all read from the screen state, and
        // each change goes back as an event. isBalanceInsufficient() is re-evaluated on every
        // recomposition.
        FlashSaleSpecSheet(
            product = product,
            selectedAttrKey = state.selectedAttrKey,
            selectedAttrValue = state.selectedAttrValue,
            cartNum = state.cartNum,
            accountBalance = state.accountBalance,
            isBalanceInsufficient = state.isBalanceInsufficient(),
            isSubmitting = state.isPreOrdering || state.isAddingToCart,
            onClose = { viewModel.sendEvent(FlashSaleDetailEvent.CloseSpecSheet) },
            onSelectAttr = { index, option -> viewModel.sendEvent(FlashSaleDetailEvent.SelectAttr(index, option)) },
            onCartNumChange = { viewModel.sendEvent(FlashSaleDetailEvent.ChangeCartNum(it)) },
            onCartNumSet = { viewModel.sendEvent(FlashSaleDetailEvent.SetCartNum(it)) },
            // The sheet's one action follows the button that opened it.
            onConfirm = {
                viewModel.sendEvent(
                    if (state.specAction == FlashSaleDetailAction.AddToCart) FlashSaleDetailEvent.AddToCart else FlashSaleDetailEvent.BuyNow
                )
            },
            onBuyMaterial = { viewModel.sendEvent(FlashSaleDetailEvent.BuyMaterial) },
        )
    }
    // Shown whenever a top-up confirmation is present in state; isToppingUp drives the dialog's
    // loading, and both buttons only send events.
    state.topUpConfirmation?.let { confirmation ->
        MaterialTopUpConfirmDialog(
            confirmation = confirmation,
            isLoading = state.isToppingUp,
            onDismiss = { viewModel.sendEvent(FlashSaleDetailEvent.DismissMaterialTopUp) },
            onConfirm = { viewModel.sendEvent(FlashSaleDetailEvent.ConfirmMaterialTopUp) },
        )
    }
}

/**
 * White summary block with the price and sale status on one row, then the product name and the
 * sales and stock line.
 */
@Composable
private fun FlashSaleDetailSummary(product: FlashSaleProduct) {
    // The price shown is the lowest unit total among the product's specs.
    val price = product.attrValues.minOfOrNull { it.calcTotalPrice() } ?: 0.0
    Column(
        Modifier.fillMaxWidth().background(Color.White)
            .padding(horizontal = AppSpacing.large, vertical = FlashSaleDetailLayout.SummaryVerticalPadding),
        verticalArrangement = Arrangement.spacedBy(FlashSaleDetailLayout.SummarySpacing),
    ) {
        Row(Modifier.heightIn(min = FlashSaleDetailLayout.SummaryPriceRowHeight), verticalAlignment = Alignment.CenterVertically) {
            // With no specs the price falls back to 0.0 instead of hiding the row; formatMoney
            // returns "--" for an amount it cannot format.
            Text("¥${formatMoney(price)}", color = DetailRed, style = AppTypography.keyData, fontWeight = FontWeight.Bold)
            Spacer(Modifier.weight(1f))
            Text(product.seckillStatusName, color = DetailGold, style = AppTypography.body)
        }
        Text(product.storeName, color = TextPrimary, style = AppTypography.sectionTitle)
        // Stock shows stockDisplay when non-blank, else the raw count. For example, stockDisplay
        // "" and stock 25 reads "库存 25".
        Text(
            "已售 ${product.sales}  库存 ${product.stockDisplay.ifBlank { product.stock.toString() }}",
            color = AppColors.textSecondary,
            style = AppTypography.hint,
        )
    }
}

/** The purchase steps of a flash sale, one numbered circle and label per step. */
@Composable
internal fun PurchaseFlowStepper() {
    // Fixed labels; their order is the numbering shown.
    val steps = listOf("选择规格", "提交订单", "支付", "发货")
    Row(
        Modifier.fillMaxWidth().heightIn(min = FlashSaleDetailLayout.PurchaseFlowHeight).padding(top = AppSpacing.small)
            .background(Color.White).padding(horizontal = AppSpacing.large),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Each step is numbered from index + 1, so the four labels read 1 to 4.
        steps.forEachIndexed { index, label ->
            Column(
                Modifier.width(FlashSaleDetailLayout.PurchaseStepWidth).heightIn(min = FlashSaleDetailLayout.PurchaseStepHeight),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // A fixed-size box clipped to a circle; the digit is centred inside it.
                Box(
                    Modifier.size(FlashSaleDetailLayout.PurchaseStepCircleSize).clip(CircleShape).background(DetailGold),
                    contentAlignment = Alignment.Center,
                ) { Text("${index + 1}", color = Color.White, style = AppTypography.hint) }
                // Centre alignment keeps labels of different lengths under their circles within
                // the fixed step width.
                Text(label, color = AppColors.textSecondary, style = AppTypography.hint, textAlign = TextAlign.Center)
            }
        }
    }
}

/**
 * Two buttons of equal width via weight(1f). navigationBarsPadding keeps them above the system
 * navigation bar. The minimum height is FooterHeight, the same value used to lift the snackbar.
 */
@Composable
private fun FlashSaleDetailFooter(busy: Boolean, onAddToCart: () -> Unit, onBuyNow: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().background(Color.White).navigationBarsPadding()
            .heightIn(min = FlashSaleDetailLayout.FooterHeight).padding(horizontal = AppSpacing.large, vertical = AppSpacing.small),
        horizontalArrangement = Arrangement.spacedBy(AppSpacing.medium),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The cart button uses a pale fill and the buy button the detail gold; both share the same
        // busy flag.
        FooterButton("加入购物车", Color(0xFFFEF2CD), Modifier.weight(1f), !busy, onAddToCart)
        FooterButton("立即购买", DetailGold, Modifier.weight(1f), !busy, onBuyNow)
    }
}

/**
 * When disabled, the fill turns grey and clickable(enabled = false) ignores taps; the text colour
 * stays the same.
 */
@Composable
private fun FooterButton(text: String, color: Color, modifier: Modifier, enabled: Boolean, onClick: () -> Unit) {
    Box(
        modifier.heightIn(min = 44.dp).clip(AppShapes.pill).background(if (enabled) color else Color(0xFFCCCCCC))
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { Text(text, color = TextPrimary, style = AppTypography.button) }
}
