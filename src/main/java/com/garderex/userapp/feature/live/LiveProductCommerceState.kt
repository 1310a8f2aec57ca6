/*
 * Holds the whole product overlay state: mode, action, source goods, loaded product, chosen
 * attribute key and quantity, balance, top-up confirmation and submitting flags.
 */
package com.garderex.userapp.feature.live

import com.garderex.userapp.domain.model.LiveGoods
import com.garderex.userapp.domain.model.Product
import com.garderex.userapp.domain.model.ProductAttrValue
import com.garderex.userapp.feature.materialtopup.MaterialTopUpConfirmation

data class LiveProductCommerceState(
    val mode: LiveProductOverlayMode = LiveProductOverlayMode.NONE,
    val action: LiveProductAction = LiveProductAction.VIEW,
    val sourceGoods: LiveGoods? = null,
    val product: Product? = null,
    val error: String? = null,
    val selectedAttrKey: String = "",
    val quantity: Int = 1,
    val accountBalance: Double = 0.0,
    val isSubmitting: Boolean = false,
    val isMaterialBalanceRefreshing: Boolean = false,
    val materialTopUpConfirmation: MaterialTopUpConfirmation? = null,
    val isMaterialTopUpSubmitting: Boolean = false,
    val previewImageIndex: Int? = null,
) {
    /**
     * Recomputed on every read from product.productValue by selectedAttrKey; null when the product
     * or its map is missing or no key matches.
     */
    val selectedAttrValue: ProductAttrValue?
        get() = product?.productValue?.get(selectedAttrKey)
}
