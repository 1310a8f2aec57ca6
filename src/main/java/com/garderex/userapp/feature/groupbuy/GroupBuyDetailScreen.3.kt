/*
 * Draws the top of a group-buy product detail screen: a header with a fixed title, and a square
 * image gallery with a page counter. The header passes on the route string built from the activity
 * id, and the gallery builds its image list once and shares it between the pager and the counter,
 * so both agree on the page count.
 */
package com.garderex.userapp.feature.groupbuy

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.domain.model.GroupBuyProductDetail
import com.garderex.userapp.navigation.AppRoutes

/**
 * Fills GroupBuyHeader with this screen's title and with the route built from activityId.
 */
@Composable
private fun GroupBuyDetailHeader(activityId: Long, onBack: () -> Unit) {
    GroupBuyHeader(title = "商品详情", currentRoute = AppRoutes.groupBuyDetail(activityId), onBack = onBack)
}

@Composable
private fun GroupDetailMedia(detail: GroupBuyProductDetail) {
    // Uses the slider images, or the main image if there are none, and drops blank entries. If
    // nothing is left, one empty entry keeps a single page. For example, no slider images and a
    // blank main image give one page that shows no picture and a counter of 1/1.
    val images = detail.product.sliderImages.ifEmpty { listOf(detail.product.image) }.filterNot(String::isBlank).ifEmpty { listOf("") }
    // The page count is read from the same list that the counter shows.
    val pagerState = rememberPagerState(pageCount = { images.size })
    Box(
        Modifier.fillMaxWidth().aspectRatio(1f).background(AppColors.surface),
        contentAlignment = Alignment.TopStart,
    ) {
        // A blank entry leaves its page showing only the surface background.
        HorizontalPager(pagerState, Modifier.fillMaxSize()) { page ->
            if (images[page].isNotBlank()) {
                AsyncImage(images[page], detail.product.storeName, Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
            }
        }
        // Semi-transparent page counter near the bottom of the gallery
        Box(
            Modifier.align(Alignment.BottomCenter).padding(bottom = 43.dp)
                .width(45.dp).heightIn(min = 22.dp).clip(AppShapes.tag)
                .background(Color(0x88000000)),
            contentAlignment = Alignment.Center,
        ) {
            // currentPage counts from zero, so the third of five images shows "3/5".
            Text("${pagerState.currentPage + 1}/${images.size}", style = AppTypography.body, color = Color.White, textAlign = TextAlign.Center)
        }
    }
}
