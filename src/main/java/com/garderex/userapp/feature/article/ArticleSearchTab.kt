/*
 * Search tabs, each with a display label and a route value.
 */
package com.garderex.userapp.feature.article

enum class ArticleSearchTab(val label: String, val routeValue: String) {
    HOT("热帖", "hot"),
    USER("用户", "user"),
    PRODUCT("商品", "product"),
    GROUP("群聊", "group");

    companion object {
        val visibleTabs: List<ArticleSearchTab> = listOf(HOT, USER, PRODUCT)

        fun fromRouteValue(value: String?): ArticleSearchTab {
            // Matching ignores case, so "Product" gives PRODUCT; null, unknown values and "group"
            // (GROUP is not in visibleTabs) fall back to HOT.
            return visibleTabs.firstOrNull { it.routeValue.equals(value, ignoreCase = true) } ?: HOT
        }
    }
}
