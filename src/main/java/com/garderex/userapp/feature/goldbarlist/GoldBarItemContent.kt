/*
 * Renders one row of the gold bar list. It takes the product at the given index, gets its price
 * and disabled flags from the view model and its busy flags from the shared screen state, then
 * passes them all to GoldBarCard. Cart and buy clicks go back to the view model as events.
 */
package com.garderex.userapp.feature.goldbarlist

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.garderex.userapp.domain.model.GoldBarProduct

@Composable
internal fun LazyItemScope.GoldBarItemContent(
    items: List<GoldBarProduct>,
    index: Int,
    viewModel: GoldBarListViewModel,
    onDetail: (Long) -> Unit,
    stateDelegate: State<GoldBarListState>,
) {
    val product              = items[index]
    val unitPriceYuan        = viewModel.estimateYuan(product)
    val toDetail             = remember(onDetail, product) { { onDetail(product.id) } }
    // A null id means no request is running, so only the row whose id matches shows progress.
    val isAddingThisItem     = stateDelegate.value.addingCartId.let { it != null && it == product.id }
    val isBuyingThisItem     = stateDelegate.value.creatingOrderId.let { it != null && it == product.id }
    val cartDisabled         = viewModel.isCartDisabled(product)
    val buyNowDisabled       = viewModel.isBuyNowDisabled(product)
    // Keyed on the product, so the same click lambda survives recomposition while the item is
    // unchanged.
    val onAdd = remember(viewModel, product) {
        { viewModel.sendEvent(GoldBarListEvent.AddToCart(product)) }
    }
    val onBuy = remember(viewModel, product) {
        { viewModel.sendEvent(GoldBarListEvent.BuyNow(product)) }
    }

    GoldBarCard(
        product           = product,
        estimateYuan      = unitPriceYuan,
        onClick           = toDetail,
        adding            = isAddingThisItem,
        creating          = isBuyingThisItem,
        cartDisabled      = cartDisabled,
        buyNowDisabled    = buyNowDisabled,
        onAddToCart       = onAdd,
        onBuyNow          = onBuy,
    )
}
