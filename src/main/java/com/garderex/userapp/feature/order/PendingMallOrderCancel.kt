/*
 * Pairs an order id with its order number for a pending mall-order cancel.
 */
package com.garderex.userapp.feature.order

private data class PendingMallOrderCancel(val id: Long, val orderNo: String)
