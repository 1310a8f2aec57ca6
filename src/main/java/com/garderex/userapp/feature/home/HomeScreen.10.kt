/*
 * Renders one banner page of a pager and turns a click on it into either a web preview or an image
 * gallery. The caller owns three MutableState holders that these functions share: a busy flag, a
 * pair of image URLs and a start index, and a preview. A click sets the busy flag and launches a
 * coroutine that awaits onBannerClick. The coroutine then writes either the preview or the image
 * pages, and clears the busy flag in finally. bannerWebPreviewLoaded later swaps an open preview
 * for its own images.
 */
package com.garderex.userapp.feature.home

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import coil3.compose.AsyncImage
import com.garderex.userapp.core.image.rememberCachedUrlImage
import com.garderex.userapp.domain.model.HomeBanner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.painterResource
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.home_empty_heng

/**
 * Reads the shared busy flag, which onBannerPageClick checks so that only one click coroutine runs
 * at a time.
 */
private fun bannerNavigationBusy(state: MutableState<Boolean>): Boolean = state.value

private fun setBannerNavigationBusy(state: MutableState<Boolean>, busy: Boolean) {
    state.value = busy
}

/**
 * The pair holds the image URLs and the starting index; null means no image pages are open.
 */
private fun bannerPages(state: MutableState<Pair<List<String>, Int>?>): Pair<List<String>, Int>? = state.value

private fun bannerPreview(state: MutableState<BannerWebPreview?>): BannerWebPreview? = state.value

// One page of the banner pager: the banner image, cropped to fill the page, that opens the banner on click.
@Composable
private fun PagerScope.bannerPage(
    banners: List<HomeBanner>,
    interactionSource: MutableInteractionSource,
    scope: CoroutineScope,
    onBannerClick: suspend (HomeBanner) -> BannerWebPreview?,
    navigationBusy: MutableState<Boolean>,
    pagesState: MutableState<Pair<List<String>, Int>?>,
    previewState: MutableState<BannerWebPreview?>,
    page: Int,
) {
    // page must be a valid index into banners, or this throws.
    val banner = banners[page]
    val request = rememberCachedUrlImage(banner.imageUrl)
    // The same drawable is used for the placeholder, error and fallback, so loading, failed and
    // null-model states look alike.
    val placeholder = painterResource(Res.drawable.home_empty_heng)
    val error = painterResource(Res.drawable.home_empty_heng)
    val fallback = painterResource(Res.drawable.home_empty_heng)
    // Remembering the lambda keeps one instance across recompositions until a keyed value changes.
    val onClick = remember(banners, scope, banner, page, onBannerClick) {
        {
            onBannerPageClick(banners, scope, navigationBusy, banner, page, onBannerClick, pagesState, previewState)
        }
    }
    AsyncImage(
        model = request,
        contentDescription = banner.webTitle.ifBlank { "首页轮播图" },
        modifier = Modifier
            .fillMaxSize()
            .clickable(interactionSource = interactionSource, indication = null, onClick = onClick),
        placeholder = placeholder,
        error = error,
        fallback = fallback,
        contentScale = ContentScale.Crop,
    )
}

// Ignores clicks while an earlier banner click is still being handled.
private fun onBannerPageClick(
    banners: List<HomeBanner>,
    scope: CoroutineScope,
    navigationBusy: MutableState<Boolean>,
    banner: HomeBanner,
    page: Int,
    onBannerClick: suspend (HomeBanner) -> BannerWebPreview?,
    pagesState: MutableState<Pair<List<String>, Int>?>,
    previewState: MutableState<BannerWebPreview?>,
) {
    if (!bannerNavigationBusy(navigationBusy)) {
        // The flag is set before launching, so a second click that comes before the coroutine
        // starts is already rejected.
        setBannerNavigationBusy(navigationBusy, true)
        // URLs are captured at click time; for example, three banners clicked on page 1 give ([u0,
        // u1, u2], 1).
        val imageUrls = banners.map { it.imageUrl }
        scope.launch {
            bannerCarouselCoroutine(banner, imageUrls, page, onBannerClick, pagesState, previewState, navigationBusy)
        }
    }
}

// Shows the banner's web preview if it has one, otherwise the banner images starting at the clicked page.
private suspend fun bannerCarouselCoroutine(
    banner: HomeBanner,
    imageUrls: List<String>,
    index: Int,
    onBannerClick: suspend (HomeBanner) -> BannerWebPreview?,
    pagesState: MutableState<Pair<List<String>, Int>?>,
    previewState: MutableState<BannerWebPreview?>,
    navigationBusy: MutableState<Boolean>,
) {
    try {
        // A non-null preview takes the place of the image pages; only one of the two states is
        // written.
        val preview = onBannerClick(banner)
        if (preview != null) {
            setBannerPreview(previewState, preview)
        } else {
            setBannerPages(pagesState, imageUrls to index)
        }
    } finally {
        // Clearing the flag in finally also runs on an exception or cancellation, so later clicks
        // are not ignored for good.
        setBannerNavigationBusy(navigationBusy, false)
    }
}

// Closes the web preview and opens its images in the image pages.
private fun bannerWebPreviewLoaded(
    preview: BannerWebPreview,
    previewState: MutableState<BannerWebPreview?>,
    pagesState: MutableState<Pair<List<String>, Int>?>,
) {
    // The preview is cleared before its images and index become the open pages.
    setBannerPreview(previewState, null)
    setBannerPages(pagesState, preview.images to preview.index)
}
