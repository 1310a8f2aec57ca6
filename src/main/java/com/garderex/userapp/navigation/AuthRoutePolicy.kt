/*
 * Decides whether a route needs a signed-in user. It checks the route's path against an allowlist
 * of public screens and id-bearing route prefixes, and everything else requires authentication.
 */
package com.garderex.userapp.navigation

object AuthRoutePolicy {
    fun requiresAuthentication(route: String): Boolean {
        // The query is dropped first, so "main?tab=1" counts as public.
        val path = route.substringBefore('?')
        if (path == "web_center") {
            // A failed parse or cast gives null, and the route then goes through the normal
            // checks.
            val parsed = SecondaryRoute.parse(route) as? SecondaryRoute.WebCenter
            if (parsed?.fromBanner == true) return false
        }
        // Prefix checks cover routes with ids, such as "product_detail/42".
        return path != "main" &&
            path != "product_share" &&
            path != "product_list" &&
            path != "gold_board" &&
            path != "gold_bar_list" &&
            path != "brand" &&
            path != "article_search" &&
            path != "group_buy" &&
            path != "custom_factory" &&
            path.startsWith("product_detail/").not() &&
            path.startsWith("product_reviews/").not() &&
            path.startsWith("gold_bar_detail/").not() &&
            path.startsWith("merchant_store/").not() &&
            path.startsWith("article_detail/").not() &&
            path.startsWith("content_article/").not() &&
            path.startsWith("video/").not() &&
            path.startsWith("flash_sale_detail/").not() &&
            path.startsWith("custom_factory_detail/").not() &&
            path.startsWith("group_buy/detail/").not()
    }
}
