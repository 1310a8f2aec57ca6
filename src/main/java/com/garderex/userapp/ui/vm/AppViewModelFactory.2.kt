/*
 * Builds ViewModelProvider.Factory instances inside Compose, one function per screen. Each
 * function reads the SharedModule from the LocalSharedModule composition local. It passes the
 * module and that screen's arguments to one AppViewModelFactory through named parameters, so every
 * parameter it omits keeps its default. The factory is wrapped in remember, keyed on the module
 * and every argument, so recompositions reuse one instance and a new one is built only when an
 * input changes. These functions must run during composition, because reading the composition
 * local and calling remember both require it.
 */
package com.garderex.userapp.ui.vm

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.ViewModelProvider
import com.garderex.userapp.core.di.LocalSharedModule
import com.garderex.userapp.core.di.SharedModule
import com.garderex.userapp.domain.model.CheckoutLiveSource

/**
 * 在 Composable 中创建 ViewModelProvider.Factory。
 */
@Composable
fun voucherViewModelFactory(
    lockOrderNo: String,
    metalType: Int,
    priceYuan: String,
    expireAtMs: Long,
    fromMaterialTopUp: Boolean,
): ViewModelProvider.Factory {
    // Read during composition, so the module captured is the one provided nearest the call site;
    // if a different module is provided, the remember keys change and a new factory is built.
    val module: SharedModule = LocalSharedModule.current
    // Every argument is a key, because an argument left out would keep a factory built with stale
    // values after it changed; for example, a new expireAtMs with the same lockOrderNo still
    // rebuilds the factory.
    return remember(module, lockOrderNo, metalType, priceYuan, expireAtMs, fromMaterialTopUp) {
        AppViewModelFactory(module = module, voucherLockOrderNo = lockOrderNo, voucherMetalType = metalType, voucherPriceYuan = priceYuan, voucherExpireAtMs = expireAtMs, voucherFromMaterialTopUp = fromMaterialTopUp)
    }
}

/**
 * Factory for screens that need only the shared module and, optionally, a voucher lock order
 * number; called with no argument, it forwards the default string unchanged.
 */
@Composable
fun appViewModelFactory(
    voucherLockOrderNo: String = "",
): ViewModelProvider.Factory {
    val module: SharedModule = LocalSharedModule.current
    return remember(module, voucherLockOrderNo) {
        AppViewModelFactory(module = module, voucherLockOrderNo = voucherLockOrderNo)
    }
}

/** 资讯详情 factory */
@Composable
fun articleDetailViewModelFactory(articleId: Long): ViewModelProvider.Factory {
    val module: SharedModule = LocalSharedModule.current
    // The same pattern on one line: module and articleId are the only keys and the only values
    // forwarded.
    return remember(module, articleId) { AppViewModelFactory(module = module, articleId = articleId) }
}

/** 料金兑换抵扣 Pay Page */
@Composable
fun goldBarPayOrderViewModelFactory(orderNo: String): ViewModelProvider.Factory {
    val module: SharedModule = LocalSharedModule.current
    return remember(module, orderNo) {
        AppViewModelFactory(module = module, goldBarOrderNo = orderNo)
    }
}

/** 瑧金订单详情 (GoldBarOrderDetail) */
@Composable
fun goldBarOrderDetailViewModelFactory(orderNo: String): ViewModelProvider.Factory {
    val module: SharedModule = LocalSharedModule.current
    return remember(module, orderNo) {
        // Fills goldBarOrderDetailNo, a different parameter from the goldBarOrderNo that the
        // pay-page factory fills, although both take an order number.
        AppViewModelFactory(module = module, goldBarOrderDetailNo = orderNo)
    }
}

/** 确认订单 Screen（OrderConfirmation） */
@Composable
fun orderConfirmViewModelFactory(
    preOrderNo: String,
    liveRoomId: Long = 0L, liveSessionId: Long = 0L,
    currentUserId: Long = 0L,
): ViewModelProvider.Factory {
    val module: SharedModule = LocalSharedModule.current
    return remember(module, preOrderNo, liveRoomId, liveSessionId, currentUserId) {
        // flashSaleProductId is passed as 0L explicitly instead of being left at its default, and
        // the current user goes into resultUserId, the same parameter the payment result factory
        // fills.
        AppViewModelFactory(module = module, orderConfirmPreOrderNo = preOrderNo,
            orderConfirmRoomId = liveRoomId, orderConfirmSessionId = liveSessionId,
            flashSaleProductId = 0L,
            resultUserId = currentUserId)
    }
}

/** 闪购商详 Factory —— productId 入参. */
@Composable
fun flashSaleDetailViewModelFactory(productId: Long): ViewModelProvider.Factory {
    val module: SharedModule = LocalSharedModule.current
    return remember(module, productId) {
        AppViewModelFactory(module = module, flashSaleProductId = productId)
    }
}

/** 闪购订单确认 Factory —— preOrderNo + msOrderId 双 path 入参. */
@Composable
fun flashSaleConfirmViewModelFactory(
    preOrderNo: String,
    msOrderId: String,
): ViewModelProvider.Factory {
    val module: SharedModule = LocalSharedModule.current
    return remember(module, preOrderNo, msOrderId) {
        // Both order identifiers are forwarded together, so a change in either one rebuilds the
        // factory.
        AppViewModelFactory(
            module = module,
            flashSaleConfirmPreOrderNo = preOrderNo,
            flashSaleConfirmMsOrderId = msOrderId,
        )
    }
}

/** 金条工厂商详 Factory —— productId 入参. */
@Composable
fun customFactoryDetailViewModelFactory(productId: Long): ViewModelProvider.Factory {
    val module: SharedModule = LocalSharedModule.current
    return remember(module, productId) {
        AppViewModelFactory(module = module, customFactoryProductId = productId)
    }
}

/** 金条工厂订单详情 Factory —— orderId 入参. */
@Composable
fun customFactoryOrderViewModelFactory(orderId: Long): ViewModelProvider.Factory {
    val module: SharedModule = LocalSharedModule.current
    return remember(module, orderId) {
        AppViewModelFactory(module = module, customFactoryOrderId = orderId)
    }
}

/** 拼团商详 Factory —— activityId 入参. */
@Composable
fun groupBuyDetailViewModelFactory(activityId: Long): ViewModelProvider.Factory {
    val module: SharedModule = LocalSharedModule.current
    return remember(module, activityId) {
        AppViewModelFactory(module = module, groupBuyDetailActivityId = activityId)
    }
}

/** 拼团支付定金 Factory —— activityId + pinkOrderId(参团) + quantity + attrValueId */
@Composable
fun groupBuyDepositViewModelFactory(
    activityId: Long,
    pinkOrderId: String,
    quantity: Int,
    attrValueId: String,
): ViewModelProvider.Factory {
    val module: SharedModule = LocalSharedModule.current
    return remember(module, activityId, pinkOrderId, quantity, attrValueId) {
        // The activity id goes into groupBuyDetailActivityId, the same parameter the group buy
        // detail factory uses, alongside the three deposit-specific values.
        AppViewModelFactory(
            module = module,
            groupBuyDetailActivityId = activityId,
            groupBuyDepositPinkOrderId = pinkOrderId,
            groupBuyDepositQuantity = quantity,
            groupBuyDepositAttrValueId = attrValueId,
        )
    }
}

/** 拼团订单详情 Factory —— orderId 入参. */
@Composable
fun groupBuyOrderDetailViewModelFactory(orderId: String): ViewModelProvider.Factory {
    val module: SharedModule = LocalSharedModule.current
    // orderId is a String here, while the custom factory order factory takes its orderId as a
    // Long.
    return remember(module, orderId) {
        AppViewModelFactory(module = module, groupBuyOrderDetailOrderId = orderId)
    }
}

/** 补款结算页 Factory —— pinkId 入参. */
@Composable
fun groupBuyFinalPaymentViewModelFactory(pinkId: Long): ViewModelProvider.Factory {
    val module: SharedModule = LocalSharedModule.current
    return remember(module, pinkId) {
        AppViewModelFactory(module = module, groupBuyFinalPaymentPinkId = pinkId)
    }
}

/** payment-result / payment-fail 共享 VM factory. */
@Composable
fun paymentResultViewModelFactory(
    orderNo: String,
    success: Boolean,
    failMsg: String,
    liveSources: List<CheckoutLiveSource> = emptyList(),
    currentUserId: Long = 0L,
): ViewModelProvider.Factory {
    val module: SharedModule = LocalSharedModule.current
    // liveSources is compared with equals, so a new list holding the same elements keeps the
    // existing factory, while any change in its elements rebuilds it.
    return remember(module, orderNo, success, failMsg, liveSources, currentUserId) {
        AppViewModelFactory(
            module = module,
            paymentResultOrderNo = orderNo,
            paymentResultSuccess = success,
            paymentResultFailMsg = failMsg,
            paymentResultLiveSources = liveSources,
            resultUserId = currentUserId,
        )
    }
}
