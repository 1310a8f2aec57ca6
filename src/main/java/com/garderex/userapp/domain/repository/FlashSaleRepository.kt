/*
 * The flash-sale flow, from browsing product groups to payment and order listing. A preOrderNo
 * string links loadPreOrder, setAddress and createOrder, while payOrder and paymentCallback take
 * an orderNo instead. rollbackStock takes a numeric id rather than either order string.
 */
package com.garderex.userapp.domain.repository

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.pagination.PageResult
import com.garderex.userapp.domain.model.FlashSaleGroup
import com.garderex.userapp.domain.model.FlashSaleOrder
import com.garderex.userapp.domain.model.FlashSalePreOrder
import com.garderex.userapp.domain.model.FlashSaleProduct

interface FlashSaleRepository {
    /**
     * Paging starts at page 1 with 20 items by default, and queryDate defaults to null.
     */
    suspend fun getProductGroups(page: Int = 1, limit: Int = 20, queryDate: String? = null): ApiResult<List<FlashSaleGroup>>
    suspend fun getProductDetail(id: Long): ApiResult<FlashSaleProduct>
    suspend fun preOrder(attrValueId: Long, seckillProductId: Long, productNum: Int): ApiResult<FlashSalePreOrder>
    suspend fun rollbackStock(id: Long): ApiResult<Unit>
    suspend fun loadPreOrder(preOrderNo: String): ApiResult<FlashSalePreOrder>
    suspend fun setAddress(preOrderNo: String, orderNo: String, addressId: Long, expressType: Int, couponId: Long): ApiResult<FlashSalePreOrder>
    suspend fun createOrder(preOrderNo: String, mallType: Int, payType: String, payChannel: String, mark: String): ApiResult<String>
    /**
     * The payment call returns a pair of strings.
     */
    suspend fun payOrder(orderNo: String, mallType: Int, payType: String, payChannel: String, integralDeductionCount: Int): ApiResult<Pair<String, String?>>
    suspend fun paymentCallback(orderNo: String, payType: String, mark: String): ApiResult<Unit>
    /**
     * status defaults to -1 when the caller passes none.
     */
    suspend fun getOrderList(page: Int, limit: Int, status: Int = -1): ApiResult<PageResult<FlashSaleOrder>>
}
