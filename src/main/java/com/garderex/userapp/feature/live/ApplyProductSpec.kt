/*
 * Switches the product overlay to spec selection for a product that is already loaded. It fetches
 * the metal balance first when pricing is not fixed.
 */
package com.garderex.userapp.feature.live

import com.garderex.userapp.data.remote.dto.defaultSelectKey
import com.garderex.userapp.domain.model.LiveGoods
import com.garderex.userapp.domain.model.Product
import com.garderex.userapp.feature.materialtopup.loadMetalAccountBalance

internal suspend fun LiveRoomViewModel.applyProductSpec(
    product: Product,
    requestRevision: Long,
    transitionId: Long,
    roomId: Long,
    sessionId: Long,
    goods: LiveGoods
) {
    val balance = if (product.pricingMode.isFixed) {
        0.0
    } else {
        loadMetalAccountBalance(walletRepository, product.metalType)
    }
    // The balance fetch suspends, so a changed room, session, goods or request revision drops the
    // result before state is touched.
    if (!isCurrentProductCommerceRequest(requestRevision, transitionId, roomId, sessionId, goods)) return

    val defaultKey = defaultSelectKey(product.productValue)
        .ifBlank { product.productValue.keys.firstOrNull().orEmpty() }
    // The stored product is kept as it is. Only the mode, key, quantity and balance are replaced.
    updateState {
        it.copy(
            productCommerce = it.productCommerce.copy(
                mode = LiveProductOverlayMode.SPEC,
                selectedAttrKey = defaultKey,
                quantity = 1,
                accountBalance = balance
            )
        )
    }
}
