/*
 * Immutable summary of a flash-sale order that groups its fee totals, the user's balance and its
 * line items with the delivery address.
 */
package com.garderex.userapp.domain.model

data class FlashSaleOrderInfo(
    val mallType: Int,
    val addressId: Long,
    val totalLaborCost: Double,
    val payFee: Double,
    val freightFee: Double,
    val couponFee: Double,
    val totalAdditionalAmount: Double,
    val proTotalFee: Double,
    val orderDetailList: List<FlashSaleOrderDetail>,
    val orderProNum: Int,
    val userBalance: Double,
    val realName: String = "",
    val phone: String = "",
    val province: String = "",
    val city: String = "",
    val district: String = "",
    val detail: String = "",
    val isDefaultAddress: Boolean = false
)
