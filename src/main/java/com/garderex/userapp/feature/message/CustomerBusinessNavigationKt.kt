/*
 * Turns a payload of string pairs into a navigation target and later opens it.
 * customerBusinessNavigation checks the schema, client type, expiry and send time, then maps a
 * fixed code or an order type to a route. openCustomerBusinessNavigation checks the expiry again
 * at open time. It then stores either the mall order number or the order center in
 * OrderInitialTypeHolder before it passes the route to onOpen.
 */
@file:JvmName("CustomerBusinessNavigationKt")

package com.garderex.userapp.feature.message

import com.garderex.userapp.core.util.currentTimeMillis
import com.garderex.userapp.domain.model.WalletRecordTab
import com.garderex.userapp.feature.order.OrderCenterType
import com.garderex.userapp.feature.order.OrderInitialTypeHolder
import com.garderex.userapp.navigation.AppRoutes

fun customerBusinessNavigation(payload: Map<String, String>, now: Long = currentTimeMillis()): CustomerBusinessNavigation? {
    if (payload["schema"] != "1" || !isKmpBusinessClientType(payload["clientType"])) return null
    // expiresAt must parse and lie strictly after now; with now 1000, an expiresAt of 1000 returns
    // null.
    val expires = payload["expiresAt"]?.toLongOrNull()?.takeIf { it > now } ?: return null
    // sentAt must lie in 0 until expires, so a send time at or after expiry, or a negative one, is
    // rejected.
    val sent = payload["sentAt"]?.toLongOrNull()?.takeIf { it in 0 until expires } ?: return null
    // Reject payloads claiming to be sent more than a minute in the future.
    if (sent > now + 60_000) return null
    // "fixed" picks a static list route by code, while "order" needs a consistent order type and
    // id; any other selector yields null.
    return when (payload["selector"]) {
        "fixed" -> when (payload["code"]) {
            "recharge" -> customerBusinessNavigationTarget(expires, "recharge")
            "customList" -> customerBusinessNavigationTarget(expires, "custom_factory_orders")
            "groupBuy" -> customerBusinessNavigationTarget(expires, "group_buy")
            "seckillOrderList" -> customerBusinessNavigationTarget(expires, "order/flash")
            "buyGoldInstantList" -> customerBusinessNavigationTarget(expires, "instant_gold_orders")
            "buyGoldTransferList" -> customerBusinessNavigationTarget(expires, "order", center = OrderCenterType.LOCK_PRICE)
            "mallOrderList" -> customerBusinessNavigationTarget(expires, "order", center = OrderCenterType.MALL)
            "goldBarOrder" -> customerBusinessNavigationTarget(expires, "order", center = OrderCenterType.GOLD)
            else -> null
        }
        "order" -> {
            val type = payload["orderType"] ?: return null
            // code must repeat orderType exactly, so a mismatched pair is rejected rather than
            // resolved by either value.
            if (payload["code"] != type) return null
            // A positive orderId is required for every order type, even those whose route ignores
            // it, such as recharge.
            val id = payload["orderId"]?.toLongOrNull()?.takeIf { it > 0 } ?: return null
            // A missing orderNo becomes empty. Only group-buy, mall and gold-bar types require it
            // to be non-blank, and they return null otherwise.
            val no = payload["orderNo"].orEmpty()
            // An orderNo over 80 characters or containing any control character rejects the whole
            // payload.
            if (no.length > 80 || no.any { it.isISOControl() }) return null
            when (type) {
                "recharge" -> customerBusinessNavigationTarget(expires, AppRoutes.walletRecords(WalletRecordTab.RECHARGE))
                "withdraw" -> customerBusinessNavigationTarget(expires, AppRoutes.walletRecords(WalletRecordTab.WITHDRAW))
                "custom" -> customerBusinessNavigationTarget(expires, AppRoutes.customFactoryOrder(id))
                "postalDeposit" -> customerBusinessNavigationTarget(expires, "store_gold_order")
                "seckillOrder" -> customerBusinessNavigationTarget(expires, "order/flash")
                "buyGoldTransfer" -> customerBusinessNavigationTarget(expires, "order", center = OrderCenterType.LOCK_PRICE)
                "groupBuyDeposit", "groupBuyFinal" -> no.takeIf { it.isNotBlank() }?.let { customerBusinessNavigationTarget(expires, AppRoutes.groupBuyOrder(it)) }
                "plateReservation" -> customerBusinessNavigationTarget(expires, AppRoutes.pickupRecords(true))
                "plateExchangeOrder" -> customerBusinessNavigationTarget(expires, AppRoutes.pickupRecords(false))
                "buyGoldInstant" -> customerBusinessNavigationTarget(expires, "instant_gold_orders")
                "mallOrder" -> no.takeIf { it.isNotBlank() }?.let { customerBusinessNavigationTarget(expires, "order", mallOrderNo = it) }
                "goldBarOrder" -> no.takeIf { it.isNotBlank() }?.let { customerBusinessNavigationTarget(expires, AppRoutes.goldBarOrderDetail(it)) }
                else -> null
            }
        }
        else -> null
    }
}

private fun customerBusinessNavigationTarget(
    expires: Long,
    route: String,
    center: OrderCenterType? = null,
    mallOrderNo: String? = null,
) = CustomerBusinessNavigation(route, expires, center, mallOrderNo)

/**
 * Returns false and touches neither the holder nor onOpen when expired; now equal to expires
 * counts as expired.
 */
fun openCustomerBusinessNavigation(navigation: CustomerBusinessNavigation, onOpen: (String) -> Unit, now: Long = currentTimeMillis()): Boolean {
    if (now >= navigation.expires) return false
    // mallOrderNo takes precedence, so at most one of the two hints is stored.
    when {
        navigation.mallOrderNo != null -> OrderInitialTypeHolder.setOrderDetail(navigation.mallOrderNo)
        navigation.center != null -> OrderInitialTypeHolder.set(navigation.center)
    }
    // The route is passed unchanged, after any holder update, and true reports that it was opened.
    onOpen(navigation.route)
    return true
}
