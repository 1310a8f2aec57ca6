/*
 * Handles SVIP purchases. It reads the price, creates an order for a pay type, and queries the
 * Alipay result by the order number that was returned.
 */
package com.garderex.userapp.domain.repository

import com.garderex.userapp.core.network.ApiResult

interface SvipPurchaseRepository {
    suspend fun getPrice(): ApiResult<String>
    suspend fun createOrder(price: String, payType: String): ApiResult<SvipPurchaseOrder> {
        // Only the exact string "alipay" is sent to createAlipayOrder; any other payType,
        // including "Alipay", returns code 501.
        return if (payType == "alipay") {
            createAlipayOrder(price)
        } else {
            ApiResult.Error(501, "当前会员支付方式暂不可用")
        }
    }
    suspend fun createAlipayOrder(price: String): ApiResult<SvipPurchaseOrder>
    suspend fun queryAlipayResult(orderNo: String): ApiResult<Boolean>
}
