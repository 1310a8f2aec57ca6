/*
 * Shows home-screen banners as a horizontally paged carousel that auto-advances, with a row of
 * page dots underneath. Tapping a banner runs a suspend handler and can open an embedded web
 * dialog or a zoomable image preview. Three pieces of remembered state are shared by the click
 * handler, the auto-advance effect and the two dialogs: an in-flight flag, the image preview and
 * the web preview. The auto-advance effect watches all of them and stops whenever any of them is
 * active.
 */
package com.garderex.userapp.feature.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsDraggedAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Campaign
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.garderex.userapp.core.ui.ZoomableImagePreviewDialog
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.domain.model.HomeBanner
import com.garderex.userapp.feature.web.EmbeddedWebScreen
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Tints both the banner icon and the dot for the current page.
 */
private val Gold = AppColors.actionGold

@Composable
fun BannerCarousel(banners: List<HomeBanner>, onBannerClick: suspend (HomeBanner) -> Boolean, modifier: Modifier = Modifier) {
    // The page count is read through a lambda, so the pager follows changes in the size of the
    // list.
    val pagerState = rememberPagerState(pageCount = { banners.size })
    val scope = rememberCoroutineScope()
    // Stays true while a tap's suspend handler runs, so repeated taps cannot start a second
    // handler.
    val opening = remember { mutableStateOf(false) }
    // Holds the image URLs and the starting index, which is always 0 here; null means no preview
    // is shown.
    val imagePreview = remember { mutableStateOf<Pair<List<String>, Int>?>(null) }
    var webPreview by remember { mutableStateOf<BannerWebPreview?>(null) }
    val interactionSource = remember { MutableInteractionSource() }
    val pressed = interactionSource.collectIsPressedAsState()
    // Touch is tracked from two sources: presses come from the banner Surface's interaction source
    // and drags from the pager's own.
    val dragging = pagerState.interactionSource.collectIsDraggedAsState()
    // A change to any key cancels the running loop and restarts the effect. Once every condition
    // clears again, auto-advance resumes with a fresh full 3-second wait.
    LaunchedEffect(banners.size, opening.value, imagePreview.value != null, webPreview != null, pressed.value, dragging.value) {
        // Auto-advance every 3 seconds only while nobody is touching the pager and no preview is open.
        if (banners.size <= 1 || opening.value || imagePreview.value != null || webPreview != null || pressed.value || dragging.value) return@LaunchedEffect
        while (true) {
            delay(3_000)
            // Wraps around to the start: with 3 banners on page 2, (2 + 1) % 3 gives page 0.
            pagerState.animateScrollToPage((pagerState.currentPage + 1) % banners.size)
        }
    }
    Column(modifier = modifier.fillMaxWidth()) {
        HorizontalPager(state = pagerState, modifier = Modifier.fillMaxWidth().height(120.dp).clip(AppShapes.card)) { page -> val banner = banners[page]
            // The flag is set before the link is examined and cleared in finally, so taps work
            // again even if the handler throws or is cancelled. For any other non-blank link, the
            // image preview opens only when onBannerClick returns true and bannerImages is not
            // empty.
            Surface(modifier = Modifier.fillMaxSize().clickable(interactionSource = interactionSource, indication = null) { if (!opening.value) scope.launch { opening.value = true; try { when {
                // A blank link does nothing, but it still passes through the in-flight flag.
                banner.link.isBlank() -> {}
                // For external links, the web preview opens only if onBannerClick returns true.
                // When bannerImages is empty, the images fall back to the single banner.image, and
                // a blank one is dropped.
                banner.link.isExternalHttpUrl() -> if (onBannerClick(banner)) webPreview = BannerWebPreview(url = banner.link, images = banner.bannerImages.ifEmpty { listOf(banner.image).filter(String::isNotBlank) })
                // App links open the web preview straight away, without calling onBannerClick.
                banner.link.isAppHttpUrl() -> webPreview = BannerWebPreview(url = banner.link, images = banner.bannerImages.ifEmpty { listOf(banner.image).filter(String::isNotBlank) })
                else -> if (onBannerClick(banner) && banner.bannerImages.isNotEmpty()) imagePreview.value = banner.bannerImages to 0
            }
            } finally { opening.value = false } } }) { Box(modifier = Modifier.fillMaxSize().background(AppColors.ink)) { Icon(Icons.Rounded.Campaign, null, modifier = Modifier.align(Alignment.TopStart).padding(AppSpacing.section).size(26.dp), tint = Gold); Column(modifier = Modifier.align(Alignment.CenterStart).widthIn(max = 220.dp).padding(horizontal = AppSpacing.page), verticalArrangement = Arrangement.spacedBy(AppSpacing.micro)) { Spacer(Modifier.height(AppSpacing.tiny)); Text(banner.title, style = MaterialTheme.typography.headlineMedium, color = AppColors.surface, maxLines = 1, overflow = TextOverflow.Ellipsis); Text(banner.summary, style = MaterialTheme.typography.bodySmall, color = AppColors.surfaceMuted, maxLines = 3, overflow = TextOverflow.Ellipsis) } } }
        }
        // Draws one 6dp dot per banner and highlights the dot whose index equals the pager's
        // current page.
        Box(modifier = Modifier.fillMaxWidth().height(26.dp), contentAlignment = Alignment.Center) { Row(horizontalArrangement = Arrangement.spacedBy(AppSpacing.tiny), verticalAlignment = Alignment.CenterVertically) { banners.forEachIndexed { index, _ -> Box(modifier = Modifier.size(6.dp).clip(AppShapes.circle).background(if (index == pagerState.currentPage) Gold else AppColors.surfaceDisabled)) } } }
    }
    webPreview?.let { preview ->
        Dialog(onDismissRequest = { webPreview = null }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            // The action button swaps the web dialog for the image preview. It sets the images
            // first, then clears webPreview, which removes this dialog.
            EmbeddedWebScreen(title = "活动详情", url = preview.url, onBack = { webPreview = null }, onAction = { imagePreview.value = preview.images to 0; webPreview = null })
        }
    }
    // Destructures the pair into the image list and the start index. Dismissing sets the state
    // back to null, which also lets auto-advance resume.
    imagePreview.value?.let { (images, initialIndex) -> ZoomableImagePreviewDialog(images = images, initialIndex = initialIndex, onDismiss = { imagePreview.value = null }, showIndicator = true) }
}

/**
 * Carries the URL to load and the images to show if the web page's action button is used.
 */
private data class BannerWebPreview(
    val url: String,
    val images: List<String>,
)
