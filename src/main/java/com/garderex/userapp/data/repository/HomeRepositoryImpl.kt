/*
 * Fetches home-screen data from HomeApi: banners, brands, gold-bar categories and products,
 * category ranges, category and merchant product pages, and merchant store details. Every method
 * forwards its arguments unchanged to one HomeApi call inside safeApiCall and returns that
 * ApiResult as is. No mapping, caching or shared state lives here, so the methods can be called in
 * any order.
 */
package com.garderex.userapp.data.repository

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.network.safeApiCall
import com.garderex.userapp.core.util.DispatcherProvider
import com.garderex.userapp.data.remote.api.HomeApi
import com.garderex.userapp.domain.model.GoldBarCategory
import com.garderex.userapp.domain.model.GoldBarProduct
import com.garderex.userapp.domain.model.GoldBarProductDetail
import com.garderex.userapp.domain.model.HomeBanner
import com.garderex.userapp.domain.model.HomeBrand
import com.garderex.userapp.domain.model.HomeCategory
import com.garderex.userapp.domain.model.HomeProduct
import com.garderex.userapp.domain.model.MerchantStoreInfo
import com.garderex.userapp.domain.repository.HomeRepository

class HomeRepositoryImpl(
    private val api: HomeApi,
    private val dispatchers: DispatcherProvider
) : HomeRepository {

    /**
     * Takes no arguments and returns the list inside the ApiResult; an empty list is passed on
     * like any other.
     */
    override suspend fun getBanners(): ApiResult<List<HomeBanner>> =
        safeApiCall { api.getBanners() }

    override suspend fun getHomeBrands(): ApiResult<List<HomeBrand>> =
        safeApiCall { api.getHomeBrands() }

    override suspend fun getAllBrands(): ApiResult<List<HomeBrand>> =
        safeApiCall { api.getAllBrands() }

    override suspend fun getGoldBarCategories(): ApiResult<List<GoldBarCategory>> =
        safeApiCall { api.getGoldBarCategories() }

    override suspend fun getGoldBarProducts(categoryId: Long): ApiResult<List<GoldBarProduct>> =
        safeApiCall { api.getGoldBarProducts(categoryId) }

    override suspend fun getGoldBarProductDetail(id: Long): ApiResult<GoldBarProductDetail> =
        safeApiCall { api.getGoldBarProductDetail(id) }

    override suspend fun getCategoryRange(): ApiResult<List<HomeCategory>> =
        safeApiCall { api.getCategoryRange() }

    /**
     * page and limit reach HomeApi with no checks or defaults, so zero, negative or very large
     * values are left to the server to handle.
     */
    override suspend fun getProductsByCategory(categoryId: Long, page: Int, limit: Int): ApiResult<List<HomeProduct>> =
        safeApiCall { api.getProductsByCategory(categoryId, page, limit) }

    override suspend fun getMerchantStoreInfo(merchantId: Long): ApiResult<MerchantStoreInfo> =
        safeApiCall { api.getMerchantStoreInfo(merchantId) }

    /**
     * Paged the same way as getProductsByCategory, but keyed by merchantId instead of a category.
     */
    override suspend fun getMerchantProducts(merchantId: Long, page: Int, limit: Int): ApiResult<List<HomeProduct>> =
        safeApiCall { api.getMerchantProducts(merchantId, page, limit) }
}
