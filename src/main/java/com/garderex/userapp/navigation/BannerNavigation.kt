/*
 * Turns a home banner into a BannerDestination. Typed banners map page names or positive ids to
 * routes, and web links pass strict URL checks. Untyped banners are read from their legacy link: a
 * web URL, a shuibei deep link, or a path with query ids. Unrecognised input ends as Invalid.
 */
package com.garderex.userapp.navigation

import com.garderex.userapp.domain.model.HomeBanner
import io.ktor.http.Url
import io.ktor.http.parseQueryString

/**
 * linkType is trimmed but a page targetId is compared as is, so " home" gives Invalid.
 */
fun HomeBanner.destination(): BannerDestination =
    when (linkType.trim()) {
        "" -> legacyBannerDestination(linkUrl, webTitle)
        "none" -> BannerDestination.None
        "page" -> when (targetId) {
            "home" -> BannerDestination.Home
            "gold_board" -> BannerDestination.Page("gold_board")
            "shop" -> BannerDestination.Page("product_list")
            "seckill" -> BannerDestination.Page("flash_sale")
            "group_buy" -> BannerDestination.Page("group_buy")
            "custom" -> BannerDestination.Page("custom_factory")
            "live_list" -> BannerDestination.LiveList
            else -> BannerDestination.Invalid
        }
        "product" -> ownedRoute(AppRoutes::productDetail)
        "post" -> ownedRoute(AppRoutes::articleDetail)
        "article" -> ownedRoute(AppRoutes::contentArticle)
        "live_room" -> ownedRoute(AppRoutes::liveRoom)
        "seckill" -> ownedRoute(AppRoutes::flashSaleDetail)
        "user" -> ownedRoute(AppRoutes::userPersonal)
        "group_buy" -> ownedRoute(AppRoutes::groupBuyDetail)
        "web" -> webBannerDestination(linkUrl, webTitle)
        else -> BannerDestination.Invalid
    }

private fun HomeBanner.ownedRoute(route: (Long) -> String): BannerDestination {
    // Only a positive decimal without a leading zero passes. For example, " 42 " gives 42, while
    // "042", "0" or "-5" give Invalid, and values past the Long range fail toLongOrNull.
    val id = targetId.trim().takeIf { it.matches(Regex("[1-9][0-9]*")) }?.toLongOrNull()
    return id?.let { BannerDestination.Page(route(it)) } ?: BannerDestination.Invalid
}

private fun webBannerDestination(url: String, title: String): BannerDestination {
    // Control characters are checked before trim, which would otherwise strip them from the ends
    // unnoticed.
    if (url.any { it.code < 0x20 || it.code == 0x7F }) return BannerDestination.Invalid
    val value = url.trim()
    if (value.length > 8_192 || value.any { it.isWhitespace() || it.code < 0x20 }) {
        return BannerDestination.Invalid
    }
    // Requires an explicit http(s) scheme and a non-empty authority before Ktor parses the URL.
    if (!Regex("(?i)^https?://[^/?#]+").containsMatchIn(value)) return BannerDestination.Invalid
    val parsed = runCatching { Url(value) }.getOrNull() ?: return BannerDestination.Invalid
    val scheme = parsed.protocol.name
    // Links carrying user info are refused.
    if (scheme !in setOf("http", "https") || parsed.host.isBlank() ||
        parsed.user != null || parsed.password != null
    ) {
        return BannerDestination.Invalid
    }
    // Replace the scheme with the parsed (lower-case) protocol name
    val normalized = buildString {
        append(scheme)
        append(value.substring(value.indexOf(':')))
    }
    // Titles are cut to 80 characters, and a blank title uses a fixed default.
    val displayTitle = title.trim().take(80).ifBlank { "详情" }
    return BannerDestination.Page(AppRoutes.bannerWeb(displayTitle, normalized))
}

private fun legacyBannerDestination(url: String, title: String): BannerDestination {
    val raw = url.trim()
    // An empty or "#" link means no action, not an invalid banner.
    if (raw.isBlank() || raw == "#") return BannerDestination.None
    if (raw.startsWith("http://", true) || raw.startsWith("https://", true)) {
        return webBannerDestination(raw, title)
    }

    if (raw.startsWith("shuibei://", true)) {
        val deepLink = DeepLinkRouter.parse(raw) ?: return BannerDestination.Invalid
        // A parsed "main" route is reported as Home.
        return if (deepLink == "main") BannerDestination.Home else BannerDestination.Page(deepLink)
    }

    val path = raw.substringBefore('?').removePrefix("/")
    val params = runCatching {
        parseQueryString(raw.substringAfter('?', ""))
    }.getOrNull() ?: return BannerDestination.Invalid
    // The first key present wins and its value must be positive, so "?activityId=7" gives 7 but
    // "?id=abc&activityId=7" gives null.
    val id = (params["id"] ?: params["activityId"] ?: params["uid"])
        ?.toLongOrNull()
        ?.takeIf { it > 0 }

    // The webview path goes back through web validation with its url and title parameters, and
    // unknown paths or a missing id become Invalid.
    val route = when (path) {
        "pages/goods_details/index" -> id?.let(AppRoutes::productDetail)
        "pages/article_details/index" -> id?.let(AppRoutes::articleDetail)
        "pages/webview/index" -> return webBannerDestination(
            params["url"].orEmpty(),
            params["title"] ?: title
        )
        "pages/users/utils/flashSale/goodsDetail" -> id?.let(AppRoutes::flashSaleDetail)
        "pages/users/groupBuy/activityDetail" -> id?.let(AppRoutes::groupBuyDetail)
        "pages/user/personal" -> id?.let(AppRoutes::userPersonal)
        else -> null
    }
    return route?.let { BannerDestination.Page(it) } ?: BannerDestination.Invalid
}
