/*
 * Decides which routes may remain on screen after the session expires, for either a raw route
 * string or a typed SecondaryRoute.
 */
package com.garderex.userapp.navigation

object SessionExpiryRoutePolicy {
    fun canStay(route: String?): Boolean {
        // A null route can never stay, and the query is dropped so "main?tab=4" matches "main".
        val routePath = route?.substringBefore('?') ?: return false
        // 会话过期后仍可停留的路由（忽略查询参数）。
        return routePath == "main" ||
            routePath == "product_share" ||
            routePath == "product_list" ||
            routePath == "gold_board" ||
            routePath == "gold_bar_list" ||
            routePath == "flash_sale" ||
            routePath == "custom_factory" ||
            routePath.startsWith("product_detail/") ||
            routePath.startsWith("gold_bar_detail/") ||
            routePath.startsWith("article_detail/") ||
            routePath.startsWith("flash_sale_detail/") ||
            routePath.startsWith("custom_factory_detail/")
    }

    /**
     * Whether a secondary route may stay open after the session expires.
     */
    fun canStay(route: SecondaryRoute): Boolean = when (route) {
        // The listed SecondaryRoute cases stay open; every other case, including any not named
        // here, reaches else and returns false.
        SecondaryRoute.ProductList,
        is SecondaryRoute.ProductShare,
        SecondaryRoute.GoldBoard,
        SecondaryRoute.GoldBarList,
        SecondaryRoute.CustomFactory,
        is SecondaryRoute.GoldBarDetail -> true
        is SecondaryRoute.ArticleDetail -> true
        is SecondaryRoute.FlashSaleDetail,
        is SecondaryRoute.CustomFactoryDetail -> true
        else -> false
    }

}
