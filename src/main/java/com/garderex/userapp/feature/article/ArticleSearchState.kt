/*
 * Holds the whole search screen as one immutable snapshot: tab selection, per-tab keywords, and
 * separate result lists with paging, loading, error and searched flags for the article, product
 * and user tabs, plus recommended products, product categories, product search history, the
 * official account, login and follow data. Keywords live in a map keyed by tab, so each tab keeps
 * its own query, and the two derived properties read it through selectedTab. Article and product
 * paging starts at page 1 with hasMore true, while user paging starts at page 0 with hasMore
 * false.
 */
package com.garderex.userapp.feature.article

import com.garderex.userapp.core.mvi.UiState
import com.garderex.userapp.domain.model.Article
import com.garderex.userapp.domain.model.HomeSubCategory
import com.garderex.userapp.domain.model.OtherUserProfile
import com.garderex.userapp.domain.model.Product

/**
 * 文章搜索 UI 状态。
 */
data class ArticleSearchState(
    val selectedTab: ArticleSearchTab = ArticleSearchTab.HOT,
    val keywords: Map<ArticleSearchTab, String> = emptyMap(),
    // 文章 Tab
    val articles: List<Article> = emptyList(),
    val articlePage: Int = 1,
    val articleHasMore: Boolean = true,
    val articleLoading: Boolean = false,
    val articleRefreshing: Boolean = false,
    val articleLoadingMore: Boolean = false,
    val articleError: String? = null,
    val articleLoadMoreError: String? = null,
    val articleSearched: Boolean = false,
    // 商品 Tab
    val products: List<Product> = emptyList(),
    val productPage: Int = 1,
    val productHasMore: Boolean = true,
    val productLoading: Boolean = false,
    val productRefreshing: Boolean = false,
    val productLoadingMore: Boolean = false,
    val productError: String? = null,
    val productLoadMoreError: String? = null,
    val productSearched: Boolean = false,
    // 推荐商品
    val recommendedProducts: List<Product> = emptyList(),
    val recommendationsLoading: Boolean = false,
    val recommendationsLoaded: Boolean = false,
    val recommendationsError: String? = null,
    // 商品分类
    val productCategories: List<HomeSubCategory> = emptyList(),
    val selectedProductCategoryId: Long? = null,
    val productCategoriesLoading: Boolean = false,
    val productCategoriesError: String? = null,
    // 商品搜索历史
    val productSearchHistory: List<String> = emptyList(),
    // 官方账号推荐
    val officialUser: OtherUserProfile? = null,
    val officialUserLoading: Boolean = false,
    val officialUserError: String? = null,
    // 登录状态
    val isAuthenticated: Boolean = false,
    val currentUserId: Long = 0,
    // 用户 Tab（搜索结果）
    val users: List<ArticleSearchUser> = emptyList(),
    val userLoading: Boolean = false,
    val userError: String? = null,
    val userSearched: Boolean = false,
    val userPage: Int = 0,
    val userHasMore: Boolean = false,
    // 我已关注的用户 ID 集合
    val followingUserIds: Set<Long> = emptySet(),
    // 群 Tab（搜索结果）
    val groups: List<ArticleSearchGroup> = emptyList(),
) : UiState {
    // Reads only the selected tab's entry, and a tab with no entry yields an empty string; for
    // example, keywords holding only a HOT query with selectedTab set to USER gives an empty
    // keyword.
    val keyword: String
        get() = keywords[selectedTab].orEmpty()

    // True only on the USER tab when its keyword is blank, which includes whitespace-only text, so
    // typing just spaces still counts as no keyword here.
    val showOfficialRecommendation: Boolean
        get() = selectedTab == ArticleSearchTab.USER && keyword.isBlank()
}
