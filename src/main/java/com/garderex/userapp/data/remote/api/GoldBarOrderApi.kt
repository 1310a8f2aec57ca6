package com.garderex.userapp.data.remote.api

import com.garderex.userapp.data.remote.dto.GoldBarInstantPayResponseDto
import com.garderex.userapp.domain.model.GoldBarSpec
import com.garderex.userapp.domain.model.ReceivingAccount

/**
 * 实体金订单相关接口：
 * 产品列表、产品详情、创建订单、确认支付、收款账户。
 */
interface GoldBarOrderApi {

    /** 获取实体金产品列表。categoryId 可选，默认为 null */
    suspend fun getProductList(categoryId: Long? = null): List<GoldBarSpec>

    /** 获取实体金产品详情 */
    suspend fun getProductDetail(productId: Long): ReceivingAccount?

    /** 获取收款账户（按金属类型） */
    suspend fun getReceivingAccount(metalCode: Int): ReceivingAccount?

    /** 创建即时付款订单 */
    suspend fun createInstantPayOrder(data: Map<String, String>): GoldBarInstantPayResponseDto

    /** 确认支付 */
    suspend fun confirmPay(orderNo: String, payChannel: String): Boolean
}
