/*
 * Provides two private composables for an article search screen: a centered placeholder with a
 * gently bobbing mascot, and a list footer that shows loading, retry or end-of-results states.
 * Both take plain flags and strings from the caller and keep no state of their own beyond the
 * animation and scroll positions they remember. The file also sets up theme color aliases that
 * they share.
 */
package com.garderex.userapp.feature.article

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppSizes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import org.jetbrains.compose.resources.painterResource
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.group_buy_mascot

/**
 * Internal rather than private, so other files in the module can reuse the same gold and primary
 * colors.
 */
internal val GoldText = AppColors.textGold
internal val PrimaryText = AppColors.textPrimary
private val HintText = AppColors.textHint

/**
 * With compact false, the mascot floats and items sit at medium spacing; with compact true, it
 * stays still and the spacing drops to small.
 */
@Composable
private fun SearchIdle(title: String, subtitle: String, compact: Boolean = false) {
    // The transition is created whether or not compact is set, so this call happens the same way
    // on every recomposition.
    val transition = rememberInfiniteTransition(label = "search_mascot")
    // The value runs from -4 to 4 over 1600 ms, then back, so one full bob takes 3200 ms and the
    // image drifts at most 4 dp either side of its place.
    val y by transition.animateFloat(
        initialValue = -4f,
        targetValue = 4f,
        animationSpec = infiniteRepeatable(tween(1600), RepeatMode.Reverse),
        label = "search_mascot_float",
    )

    // The vertical scroll lets the image and texts stay reachable when the given height is smaller
    // than their total height, while the spacing keeps them centered when there is room.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = AppSpacing.spacious, vertical = AppSpacing.emptyState),
        verticalArrangement = Arrangement.spacedBy(if (compact) AppSpacing.small else AppSpacing.medium, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The y value is read inside the graphics layer block, so the offset is applied at draw
        // time in pixels converted from dp.
        Image(
            painter = painterResource(Res.drawable.group_buy_mascot),
            contentDescription = null,
            modifier = Modifier
                .size(160.dp)
                .then(if (compact) Modifier else Modifier.graphicsLayer { translationY = y.dp.toPx() }),
            contentScale = ContentScale.Fit,
        )
        Text(
            title,
            color = PrimaryText,
            style = AppTypography.sectionTitle,
            textAlign = TextAlign.Center,
            fontWeight = FontWeight.Bold,
        )
        Text(
            subtitle,
            color = HintText,
            style = AppTypography.body,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Only one state shows, chosen in this order: loading, then error, then end of list.
 */
@Composable
private fun SearchFooter(loading: Boolean, hasMore: Boolean, loadMoreError: String?, onRetry: () -> Unit) {
    // The 54 dp minimum keeps the footer the same height even when nothing is shown inside it.
    Box(
        modifier = Modifier.fillMaxWidth().heightIn(min = 54.dp),
        contentAlignment = Alignment.Center,
    ) {
        // If loading is false, the error is null and hasMore is true, no branch matches and the
        // box stays empty.
        when {
            loading -> CircularProgressIndicator(
                modifier = Modifier.size(AppSizes.progressButton),
                color = GoldText,
                strokeWidth = AppBorders.progress,
            )
            // The error string itself is never shown. Any non-null value just switches to a fixed
            // retry button, and the button calls onRetry.
            loadMoreError != null -> TextButton(onClick = onRetry) { Text("加载失败，点击重试") }
            // The end text appears only when not loading and there is no error. For example, an
            // error with hasMore false shows the retry button instead.
            !hasMore -> Text(
                "- 已经到底啦 -",
                color = HintText,
                style = AppTypography.hint,
                fontWeight = FontWeight.Medium,
            )
        }
    }
}
