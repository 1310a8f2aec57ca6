/*
 * Declares the suspending reads behind the home screen and its store, category and gold bar pages,
 * each wrapped in ApiResult so callers branch on success or failure. The calls share no state and
 * can run in any order, though gold bar products are fetched by a category id and a gold bar
 * detail by its own id.
 */
package com.garderex.userapp.domain.repository

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.domain.model.GoldBarCategory
import com.garderex.userapp.domain.model.GoldBarProduct
import com.garderex.userapp.domain.model.GoldBarProductDetail
import com.garderex.userapp.domain.model.HomeBanner
import com.garderex.userapp.domain.model.HomeBrand
import com.garderex.userapp.domain.model.HomeCategory
import com.garderex.userapp.domain.model.HomeProduct
import com.garderex.userapp.domain.model.MerchantStoreInfo

interface HomeRepository {
    suspend fun getBanners(): ApiResult<List<HomeBanner>>

    suspend fun getCategoryRange(): ApiResult<List<HomeCategory>>

    suspend fun getHomeBrands(): ApiResult<List<HomeBrand>>

    suspend fun getAllBrands(): ApiResult<List<HomeBrand>>

    suspend fun getMerchantStoreInfo(merchantId: Long): ApiResult<MerchantStoreInfo>

    /**
     * Merchant and category product lists are paged by page number and limit, while banners,
     * brands and categories come back whole.
     */
    suspend fun getMerchantProducts(
        merchantId: Long,
        page: Int,
        limit: Int,
    ): ApiResult<List<HomeProduct>>

    suspend fun getProductsByCategory(
        categoryId: Long,
        page: Int,
        limit: Int,
    ): ApiResult<List<HomeProduct>>

    suspend fun getGoldBarCategories(): ApiResult<List<GoldBarCategory>>

    suspend fun getGoldBarProducts(categoryId: Long): ApiResult<List<GoldBarProduct>>

    suspend fun getGoldBarProductDetail(id: Long): ApiResult<GoldBarProductDetail>
}
