/*
 * Holds every value the home screen shows as one immutable data class implementing UiState,
 * covering metal prices, banners, brands, gold bar categories and products, categories,
 * subcategories, the paged product list and loading flags. Every field has a default, so
 * HomeState() is a complete starting state with prices shown as "--" and all lists empty.
 */
package com.garderex.userapp.feature.home

import com.garderex.userapp.core.mvi.UiState
import com.garderex.userapp.domain.model.GoldBarCategory
import com.garderex.userapp.domain.model.GoldBarProduct
import com.garderex.userapp.domain.model.HomeBanner
import com.garderex.userapp.domain.model.HomeBrand
import com.garderex.userapp.domain.model.HomeCategory
import com.garderex.userapp.domain.model.HomeProduct
import com.garderex.userapp.domain.model.HomeSubCategory

/**
 * Nullable fields default to null, so a fresh instance has no active gold bar category, no active
 * subcategory, no error and no delivery weights. activeCategoryIndex starts at 0 even while
 * categories is still empty.
 */
data class HomeState(
    // 金价
    val goldPriceYuan: String = "--",
    val platinumPriceYuan: String = "--",
    val silverPriceYuan: String = "--",
    val priceUpdateTime: String = "",

    // Banner
    val banners: List<HomeBanner> = emptyList(),

    // 品牌
    val brands: List<HomeBrand> = emptyList(),

    // 金条
    val goldBarCategories: List<GoldBarCategory> = emptyList(),
    val goldBarActiveCategoryId: Long? = null,
    val goldBarProducts: List<GoldBarProduct> = emptyList(),
    val addingGoldBarCartId: Long? = null,
    /** 金条配送最低重量 */
    val goldBarDeliveryMinimumWeights: Map<Int, Double>? = null,
    val goldBarDeliveryConfigError: String? = null,

    // 分类
    val categories: List<HomeCategory> = emptyList(),
    val activeCategoryIndex: Int = 0,

    // 二级分类
    val subCategories: List<HomeSubCategory> = emptyList(),
    val activeSubCategoryId: Long? = null,

    // 产品列表
    val products: List<HomeProduct> = emptyList(),
    val productPage: Int = 0,
    val hasMoreProducts: Boolean = true,

    // 状态
    val isLoading: Boolean = false,
    val isRefreshing: Boolean = false,
    val isLoadingMore: Boolean = false,
    val errorMessage: String? = null
) : UiState
