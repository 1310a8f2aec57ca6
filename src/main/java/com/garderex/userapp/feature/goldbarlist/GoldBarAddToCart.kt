/*
 * Runs the detail page's add-to-cart action through early-return guards: login, stock, cart
 * restriction rules, quote availability, then a busy flag. With a repository it adds the item
 * itself and reports the result by toast, opening the cart on success. With no repository, the
 * outside callback takes over.
 */
package com.garderex.userapp.feature.goldbarlist

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.garderex.userapp.core.auth.ensureAuthenticated
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.util.toSafeUserMessage
import com.garderex.userapp.domain.model.GoldBarProductDetail
import com.garderex.userapp.domain.repository.AuthRepository
import com.garderex.userapp.domain.repository.GoldBarCartRepository

import kotlinx.coroutines.delay

/**
 * 详情页「加入购物车」：校验登录、库存、加购限制与行情后加购；成功后提示并打开购物车。
 */
internal suspend fun addToCart(
    authRepository: AuthRepository?,
    onRequireLogin: () -> Unit,
    d: GoldBarProductDetail,
    cartRules: GoldBarDetailCartViewModel,
    quoteUnavailableReason: String?,
    cartRepository: GoldBarCartRepository?,
    onAddToCart: (productId: Long, quantity: Int) -> Unit,
    onOpenCart: () -> Unit,
    toast: MutableState<String?>,
    quantity: MutableIntState,
    addingCart: MutableState<Boolean>,
) {
    if (!ensureAuthenticated(authRepository?.observeSession(), onRequireLogin)) return
    if (d.stock <= 0) {
        toast.value = "库存不足"
        return
    }
    // A non-null result from cartRestriction is shown as the toast and stops the add.
    cartRules.cartRestriction(d.metalType, d.weightGrams, quantity.intValue)?.let {
        toast.value = it
        return
    }
    quoteUnavailableReason?.let {
        toast.value = it
        return
    }
    // The busy check comes after the validations, so a repeated tap can still update the toast but
    // never sends a second request.
    if (addingCart.value) return
    val repo = cartRepository
    if (repo == null) {
        // 无购物车仓库时交由外部回调处理
        onAddToCart(d.id, quantity.intValue)
        return
    }
    val qty = quantity.intValue
    // The flag is set before the suspending call and cleared after whichever result branch runs.
    addingCart.value = true
    when (val r = repo.add(d.id, qty, 1)) {
        is ApiResult.Success -> {
            toast.value = "已加入金条购物车"
            // The 400 ms pause lets the success toast appear before the cart opens.
            delay(400)
            onOpenCart()
        }
        is ApiResult.Error -> {
            // If the sanitized server message is blank, the toast falls back to 加购失败.
            val msg = r.message.toSafeUserMessage().toString().takeIf { it.isNotBlank() } ?: "加购失败"
            toast.value = msg
        }
        is ApiResult.NetworkError, is ApiResult.Exception -> toast.value = "网络异常，请稍后重试"
    }
    addingCart.value = false
}
