/*
 * Passes a postal deposit order and an orders-refresh flag between screens through shared process
 * memory; each value is read once.
 */
package com.garderex.userapp.feature.wallet

import com.garderex.userapp.domain.model.PostalDepositOrder

/**
 * 邮政线下转账订单导航 holder。
 *
 * 内存共享：通过 [set] 写入，通过 [consume] 一次性读取。
 */
object PostalDepositOrderNavHolder {
    private var pending: PostalDepositOrder? = null
    var shouldRefreshOrders: Boolean = false

    fun set(order: PostalDepositOrder) { pending = order }

    /**
     * Returns the pending order and clears it, so a second call gets null until set runs again.
     */
    fun consume(): PostalDepositOrder? = pending.also { pending = null }

    fun markOrdersShouldRefresh() {
        shouldRefreshOrders = true
    }

    fun consumeOrdersRefresh(): Boolean =
        shouldRefreshOrders.also { shouldRefreshOrders = false }
}
