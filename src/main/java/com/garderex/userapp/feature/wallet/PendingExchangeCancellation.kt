/*
 * Names the cancellation target either by an order number string or by a numeric reservation id.
 */
package com.garderex.userapp.feature.wallet

/** 尚未完成的兑换取消请求。 */
sealed interface PendingExchangeCancellation {

    data class Order(val orderNo: String) : PendingExchangeCancellation

    data class Reservation(val id: Long) : PendingExchangeCancellation
}
