/*
 * Turns a home banner or a raw route string into a HomeBannerDestination and, when asked to open
 * one, checks availability and then navigates under an 8-second limit. Both open overloads resolve
 * first and hand off to openTarget, which owns the timeout and the error handling. externalUrl
 * separately normalizes web links into absolute http or https URLs.
 */
package com.garderex.userapp.navigation

import com.garderex.userapp.domain.model.HomeBanner
import io.ktor.http.Url
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 统一解析首页横幅点击：网页链接、应用内地址和后台保存的数字跳转。
 * 所有入口共享同一 8 秒预检时限。
 */
object HomeBannerNavigation {

    fun resolve(banner: HomeBanner): HomeBannerDestination? {
        // A blank linkType means linkUrl is tried as a raw route first; the destination(banner)
        // mapping runs only if that yields null.
        if (banner.linkType.isBlank()) resolve(banner.linkUrl)?.let { return it }
        // Page routes are re-resolved so known ones become typed destinations. product_detail
        // routes drop their query first, because resolve(raw) rejects "product_detail/12?from=x"
        // but maps "product_detail/12" to Product(12). Unrecognized routes fall back to
        // Page(route) unchanged.
        return when (val target = banner.destination()) {
            BannerDestination.Home -> HomeBannerDestination.Channel(0)
            BannerDestination.LiveList -> HomeBannerDestination.Channel(2)
            is BannerDestination.Page -> resolve(
                target.route.substringBefore('?').takeIf { target.route.startsWith("product_detail/") } ?: target.route
            ) ?: HomeBannerDestination.Page(target.route)
            BannerDestination.None, BannerDestination.Invalid -> null
        }
    }

    suspend fun open(
        banner: HomeBanner,
        isAvailable: suspend (HomeBannerDestination) -> Boolean,
        navigate: (HomeBannerDestination) -> Unit
    ): Boolean = openTarget(resolve(banner), isAvailable, navigate)

    fun externalUrl(raw: String): String? {
        val address = raw.trim().replaceFirst(Regex("^url:", RegexOption.IGNORE_CASE), "").trim()
        val normalized =
            if (Regex("^(?:[a-z0-9-]+\\.)+[a-z]{2,}(?::\\d+)?(?:[/?#]|$)", RegexOption.IGNORE_CASE).containsMatchIn(address)) {
                "https://$address"
            } else {
                address
            }
        if (!Regex("^https?://", RegexOption.IGNORE_CASE).containsMatchIn(normalized)) return null
        if (normalized.any { it.isWhitespace() || it == '\\' }) return null
        // origin is the scheme plus authority as written, and is used below to rebuild URLs that
        // have no path.
        val origin = Regex("^https?://[^/?#]+", RegexOption.IGNORE_CASE).find(normalized)?.value ?: return null
        return try {
            val url = Url(normalized)
            // Links with a blank host or with an embedded user or password are refused.
            if (url.host.isBlank() || !url.user.isNullOrEmpty() || !url.password.isNullOrEmpty()) return null
            if (url.encodedPath.isEmpty()) "$origin/${normalized.drop(origin.length)}".let(::Url).toString()
            else url.toString()
        } catch (exception: Exception) {
            // Any exception thrown while building the Url yields null instead of propagating.
            null
        }
    }

    suspend fun open(
        raw: String,
        isAvailable: suspend (HomeBannerDestination) -> Boolean,
        navigate: (HomeBannerDestination) -> Unit
    ): Boolean = openTarget(resolve(raw), isAvailable, navigate)

    private suspend fun openTarget(
        target: HomeBannerDestination?,
        isAvailable: suspend (HomeBannerDestination) -> Boolean,
        navigate: (HomeBannerDestination) -> Unit
    ): Boolean {
        val targetToOpen = target ?: return false
        return try {
            // The limit covers both isAvailable and navigate; on timeout the block gives null,
            // which maps to false.
            withTimeoutOrNull(8_000) {
                if (!isAvailable(targetToOpen)) return@withTimeoutOrNull false
                navigate(targetToOpen)
                true
            } ?: false
        } catch (exception: CancellationException) {
            // The caller's cancellation is rethrown so coroutine cancellation still propagates,
            // while any other exception counts as not opened.
            throw exception
        } catch (exception: Exception) {
            false
        }
    }

    fun resolve(raw: String): HomeBannerDestination? {
        val address = raw.trim()
        // Exact keywords map to home channels, the Mine tab or fixed pages. Queries are matched
        // literally, so only "main?homeSection=1" and "main?tab=4" are recognized.
        when (address) {
            "main" -> return HomeBannerDestination.Channel(0)
            "main?homeSection=1" -> return HomeBannerDestination.Channel(1)
            "main?tab=4" -> return HomeBannerDestination.Mine
            "flash_sale" -> return HomeBannerDestination.Channel(3)
            "custom_factory" -> return HomeBannerDestination.Channel(4)
            "group_buy", "gold_board", "gold_bar_list", "bei_mall", "lock_price" -> return HomeBannerDestination.Page(address)
        }
        val prefix = listOf(
            "product_detail/", "flash_sale_detail/", "custom_factory_detail/",
            "group_buy/detail/", "gold_bar_detail/", "bei_mall_detail/", "live_room/"
        ).find(address::startsWith) ?: return null
        val rawId = address.removePrefix(prefix)
        val id = rawId.toLongOrNull()
        // The id must be a positive decimal with no leading zero that fits a Long: "live_room/42"
        // passes, but "live_room/007", "live_room/0" and any trailing query fail.
        if (!rawId.matches(Regex("[1-9][0-9]*")) || id == null) return null
        // Only product_detail yields a typed Product id; the other prefixes keep the full address
        // as a Page route.
        return if (prefix == "product_detail/") HomeBannerDestination.Product(id) else
            HomeBannerDestination.Page(address)
    }
}
