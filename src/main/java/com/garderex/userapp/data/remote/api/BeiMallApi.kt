/*
 * Declares the suspend calls to the mall backend for its home page, category listings, product
 * details, coupon exchanges, sign-in and deduction records. Exchange and sign-in calls return
 * nothing, and the paged calls default to page 1 with 20 items.
 */
package com.garderex.userapp.data.remote.api

import com.garderex.userapp.data.remote.dto.BeiMallCategoryProductsDto
import com.garderex.userapp.data.remote.dto.BeiMallDeductionPageDto
import com.garderex.userapp.data.remote.dto.BeiMallHomeDto
import com.garderex.userapp.data.remote.dto.BeiMallSignInfoDto
import com.garderex.userapp.data.remote.dto.ProductDetailDataDto

interface BeiMallApi {

    /** 获取首页信息 */
    suspend fun getHome(page: Int = 1, limit: Int = 20): BeiMallHomeDto

    /** 获取分类下商品列表 */
    suspend fun getProductsByCategory(categoryId: Long, page: Int = 1, limit: Int = 20): BeiMallCategoryProductsDto

    /** 获取商品详情 */
    suspend fun getProductDetail(productId: Long): ProductDetailDataDto

    /** 金券兑换商品 */
    suspend fun exchangeCouponProduct(productId: Long)

    /** 金豆券兑换商品 */
    suspend fun exchangeGoldBeadCouponProduct(productId: Long)

    /** 获取签到信息 */
    suspend fun getSignInfo(): BeiMallSignInfoDto

    /** 执行签到 */
    suspend fun signIn()

    /**
     * Fetches one page of deduction records, with the same paging defaults as the listing calls.
     */
    suspend fun getDeductionRecords(page: Int = 1, limit: Int = 20): BeiMallDeductionPageDto
}
