/*
 * Handles a tap on a home banner: a banner with no link type and a usable external URL opens a web
 * preview. Otherwise the caller's handler runs, and if it declines, the banner images open at the
 * tapped page.
 */
package com.garderex.userapp.feature.home

import androidx.compose.runtime.MutableState
import com.garderex.userapp.domain.model.HomeBanner
import com.garderex.userapp.navigation.HomeBannerNavigation

internal suspend fun handleBannerClick(
    banner: HomeBanner,
    images: List<String>,
    page: Int,
    onBannerClick: suspend (HomeBanner) -> Boolean,
    webPreview: MutableState<BannerWebPreview?>,
    preview: MutableState<Pair<List<String>, Int>?>,
    opening: MutableState<Boolean>,
) {
    try {
        // Only banners without a link type may open an external URL.
        val url = if (banner.linkType.isBlank()) HomeBannerNavigation.externalUrl(banner.linkUrl) else null
        when {
            url != null -> webPreview.value = BannerWebPreview(url, images, page)
            // A false result from onBannerClick falls back to the image preview; true leaves both
            // previews untouched.
            !onBannerClick(banner) -> preview.value = images to page
        }
    } finally {
        // Cleared in finally so the opening flag resets even if the handler throws or the
        // coroutine is cancelled.
        opening.value = false
    }
}
