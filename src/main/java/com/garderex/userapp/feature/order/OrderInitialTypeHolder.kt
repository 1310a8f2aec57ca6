/*
 * Holds a one-shot pending order-center tab with optional extras in a process-wide object. Both
 * set calls overwrite every field, so nothing from an earlier request leaks through. Each consume
 * call returns its value once and then resets it, so repeated reads yield MALL, null or false.
 */
package com.garderex.userapp.feature.order

object OrderInitialTypeHolder {
    private var pending: OrderCenterType? = null
    private var pendingGoldStatus: Int? = null
    private var pendingPostalDepositStatus: Int? = null
    private var pendingOrderNo: String? = null
    private var pendingBeiMallOrder: Boolean = false

    fun set(type: OrderCenterType, goldStatus: Int? = null, postalDepositStatus: Int? = null) {
        pending = type
        // Statuses are kept only for their own tab; for example, set(MALL, goldStatus = 2) stores
        // null.
        pendingGoldStatus = if (type == OrderCenterType.GOLD) goldStatus else null
        pendingPostalDepositStatus =
            if (type == OrderCenterType.POSTAL_DEPOSIT) postalDepositStatus else null
        pendingOrderNo = null
        pendingBeiMallOrder = false
    }

    fun setOrderDetail(orderNo: String, isBeiMallOrder: Boolean = false) {
        pending = OrderCenterType.MALL
        pendingGoldStatus = null
        pendingPostalDepositStatus = null
        val t = orderNo.trim()
        // Blank or whitespace-only order numbers become null, and the Bei flag then stays false.
        pendingOrderNo = t.ifEmpty { null }
        pendingBeiMallOrder = pendingOrderNo != null && isBeiMallOrder
    }

    fun consume(): OrderCenterType = pending.also { pending = null } ?: OrderCenterType.MALL
    fun consumeGoldStatus(): Int? = pendingGoldStatus.also { pendingGoldStatus = null }
    fun consumePostalDepositStatus(): Int? =
        pendingPostalDepositStatus.also { pendingPostalDepositStatus = null }
    fun consumeOrderNo(): String? = pendingOrderNo.also { pendingOrderNo = null }
    fun consumeBeiMallOrder(): Boolean = pendingBeiMallOrder.also { pendingBeiMallOrder = false }
}
