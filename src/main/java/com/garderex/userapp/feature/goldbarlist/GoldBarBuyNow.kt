/*
 * Runs the detail page's buy-now action as a chain of early-return guards: login first, then stock
 * and an order already being created, then quote readiness. Only when all pass does it encode the
 * product id and chosen quantity as a route argument for onBuyNow. It reads creatingOrder but
 * never sets it.
 */
package com.garderex.userapp.feature.goldbarlist

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.garderex.userapp.core.auth.ensureAuthenticated
import com.garderex.userapp.domain.model.GoldBarCheckoutSelection
import com.garderex.userapp.domain.model.GoldBarProductDetail
import com.garderex.userapp.domain.repository.AuthRepository

/**
 * 详情页「直接购买」：校验登录、库存与行情后跳转收银台。
 */
internal suspend fun buyNow(
    authRepository: AuthRepository?,
    onRequireLogin: () -> Unit,
    d: GoldBarProductDetail,
    quoteUnavailableReason: String?,
    priceReady: Boolean,
    onBuyNow: (String) -> Unit,
    creatingOrder: MutableState<Boolean>,
    toast: MutableState<String?>,
    quantity: MutableIntState,
) {
    if (!ensureAuthenticated(authRepository?.observeSession(), onRequireLogin)) return
    // Out of stock or a pending order returns silently, with no toast.
    if (d.stock <= 0 || creatingOrder.value) return
    // A specific reason takes priority; with no reason and priceReady false, the toast is 行情更新中.
    if (quoteUnavailableReason != null || !priceReady) {
        toast.value = quoteUnavailableReason ?: "行情更新中"
        return
    }
    onBuyNow(
        GoldBarCheckoutSelection(
            d.id,
            quantity.intValue,
        ).toRouteArgument(),
    )
}
