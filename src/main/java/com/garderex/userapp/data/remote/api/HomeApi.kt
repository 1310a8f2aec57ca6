/*
 * Declares the home-screen remote calls, returning domain models directly rather than DTOs, so any
 * mapping belongs in the implementation. Category and merchant product lists are paged by page and
 * limit, while the gold-bar catalogue of categories, products and detail is fetched without
 * paging.
 */
package com.garderex.userapp.data.remote.api

import com.garderex.userapp.domain.model.GoldBarCategory
import com.garderex.userapp.domain.model.GoldBarProduct
import com.garderex.userapp.domain.model.GoldBarProductDetail
import com.garderex.userapp.domain.model.HomeBanner
import com.garderex.userapp.domain.model.HomeBrand
import com.garderex.userapp.domain.model.HomeCategory
import com.garderex.userapp.domain.model.HomeProduct
import com.garderex.userapp.domain.model.MerchantStoreInfo

interface HomeApi {
    suspend fun getBanners(): List<HomeBanner>
    suspend fun getCategoryRange(): List<HomeCategory>
    suspend fun getHomeBrands(): List<HomeBrand>
    suspend fun getAllBrands(): List<HomeBrand>
    /**
     * page and limit are passed through as given; no defaults or bounds are set here.
     */
    suspend fun getProductsByCategory(categoryId: Long, page: Int, limit: Int): List<HomeProduct>
    suspend fun getMerchantStoreInfo(merchantId: Long): MerchantStoreInfo
    suspend fun getMerchantProducts(
        merchantId: Long,
        page: Int,
        limit: Int
    ): List<HomeProduct>
    suspend fun getGoldBarCategories(): List<GoldBarCategory>
    /**
     * Returns every product in the category in one call, with no paging parameters.
     */
    suspend fun getGoldBarProducts(categoryId: Long): List<GoldBarProduct>
    suspend fun getGoldBarProductDetail(id: Long): GoldBarProductDetail
}
