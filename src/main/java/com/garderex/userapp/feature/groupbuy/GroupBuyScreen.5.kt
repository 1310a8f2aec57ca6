/*
 * Builds small Compose pieces for the group-buy screen: a one-line tag, a four-cell countdown, a
 * ripple-free click modifier and a pure check for loading the next list page. The countdown only
 * splits the value it is given, so callers must pass a fresh remaining time to make it tick.
 */
package com.garderex.userapp.feature.groupbuy

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography

/**
 * GroupGoldDark colours the tag text, and GroupRed ends the gradient of each countdown cell.
 */
private val GroupGoldDark = Color(0xFFC58003)
private val GroupRed = Color(0xFFFD5F3C)

@Composable
private fun SpecTag(text: String) {
    // One line with an ellipsis keeps long spec text from wrapping inside the tag.
    Text(
        text = text,
        modifier = Modifier
            .clip(AppShapes.tag)
            .background(Color(0x1AC58003))
            .padding(horizontal = AppSpacing.tiny, vertical = AppSpacing.micro),
        color = GroupGoldDark,
        style = AppTypography.hint,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

@Composable
fun CountdownBadge(remainingMs: Long) {
    // For example, 90061000 ms gives s = 90061, d = 1, h = 1, m = 1 and sec = 1, shown as
    // 01:01:01:01. padStart only pads, so 100 days or more shows three digits.
    val s = remainingMs / 1000
    val d = s / 86400
    val h = (s % 86400) / 3600
    val m = (s % 3600) / 60
    val sec = s % 60
    Row(verticalAlignment = Alignment.CenterVertically) {
        listOf(d, h, m, sec).forEachIndexed { i, v ->
            Box(
                modifier = Modifier
                    .size(20.dp)
                    .clip(AppShapes.tag)
                    .background(Brush.horizontalGradient(listOf(Color(0xFFFF9F23), GroupRed))),
                contentAlignment = Alignment.Center,
            ) { Text(v.toString().padStart(2, '0'), color = Color.White, style = AppTypography.hint) }
            // Separators follow only the first three cells, so nothing trails the seconds.
            if (i < 3) Text(":", modifier = Modifier.padding(horizontal = AppSpacing.micro), color = Color(0xFFFF9F23), style = AppTypography.assistLabel)
        }
    }
}

@Composable
fun Modifier.noRippleClickable(enabled: Boolean = true, onClick: () -> Unit): Modifier =
    if (enabled) {
        // remember keeps the same interaction source across recompositions.
        val s = remember { MutableInteractionSource() }
        clickable(indication = null, interactionSource = s, onClick = onClick)
    } else {
        // When disabled, the receiver is returned unchanged, so no click handling is added.
        this
    }

// Loads the next page once the user has scrolled to within three items of the end.
fun shouldAutoLoadLegacyGroupBuyList(
    lastVisibleItemIndex: Int,
    totalItemsCount: Int,
    itemCount: Int,
    userHasScrolled: Boolean,
    hasMore: Boolean,
    loading: Boolean,
    refreshing: Boolean,
    loadingMore: Boolean,
    hasLoadMoreError: Boolean,
): Boolean = itemCount > 0 &&
    userHasScrolled &&
    hasMore &&
    !loading &&
    !refreshing &&
    !loadingMore &&
    !hasLoadMoreError && lastVisibleItemIndex >= totalItemsCount - 3
