/*
 * Renders a card of report videos: a header row with a title and the total count, then a
 * horizontally scrolling strip of fixed-size tiles, each playing one URL through
 * NetworkVideoPlayer with a position badge on top. The list is only read, and its size drives both
 * the header count and every badge.
 */
package com.garderex.userapp.feature.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.platform.NetworkVideoPlayer
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography

/**
 * Takes the video URLs in display order; an empty list still draws the card and header with a
 * count of 0 but no tiles.
 */
@Composable
private fun ReportVideosCard(videos: List<String>) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(AppShapes.card)
            .background(wCardBg)
            .padding(AppSpacing.small),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "检测视频",
                color = wTextDark,
                fontWeight = FontWeight.Bold,
                style = AppTypography.sectionTitle,
            )
            Text(
                text = "共 ${videos.size} 个",
                color = wTextHint,
                style = AppTypography.hint,
            )
        }
        // horizontalScroll lets a strip wider than the card be swiped sideways, since each tile
        // keeps its fixed 240 dp width rather than shrinking.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = AppSpacing.small)
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(AppSpacing.small),
            verticalAlignment = Alignment.Top,
        ) {
            // forEachIndexed supplies the zero-based position used by the badge; duplicate URLs
            // each get their own tile.
            videos.forEachIndexed { index, url ->
                Box(
                    modifier = Modifier
                        .width(240.dp)
                        .height(150.dp)
                        .clip(AppShapes.card)
                        .background(Color.Black),
                ) {
                    // The player fills the whole 240 by 150 dp tile, and the tile's black
                    // background shows wherever the player draws nothing.
                    NetworkVideoPlayer(
                        videoUrl = url,
                        modifier = Modifier.fillMaxSize(),
                    )
                    // Declared after the player so the Box stacks it on top; TopEnd pins the badge
                    // to the upper right corner over a semi-transparent black backdrop.
                    Box(
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .padding(AppSpacing.compact)
                            .clip(AppShapes.card)
                            .background(Color(0x80000000))
                            .padding(horizontal = AppSpacing.small, vertical = AppSpacing.micro),
                    ) {
                        // Shows a one-based position, so the second of three videos has index 1
                        // and reads "2/3".
                        Text(
                            text = "${index + 1}/${videos.size}",
                            color = Color.White,
                            style = AppTypography.assistLabel,
                        )
                    }
                }
            }
        }
    }
}
