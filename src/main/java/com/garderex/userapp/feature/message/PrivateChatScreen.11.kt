/*
 * Provides two private composables for the chat input area: a clickable icon whose touch box is
 * larger than its drawn image, and a fixed-height row of image, video and optional order actions.
 * The row takes its busy state from the caller, so every action is disabled and a spinner is shown
 * for as long as the caller keeps mediaBusy true. Neither composable holds state of its own; each
 * tap is forwarded through a callback.
 */
package com.garderex.userapp.feature.message

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppSizes
import com.garderex.userapp.core.ui.theme.AppSpacing
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.figma_image_source_gallery_vector
import userapp.shared.generated.resources.figma_mine_order_vector
import userapp.shared.generated.resources.figma_mine_profile_video_vector

/**
 * Only the busy spinner uses this colour, so changing AppColors.actionGold recolours it.
 */
private val ChatGold = AppColors.actionGold

@Composable
private fun ComposerIcon(
    icon: DrawableResource,
    description: String,
    modifier: Modifier = Modifier,
    touchSize: Dp = 34.dp,
    onClick: () -> Unit
) {
    // The click target is touchSize (34 dp by default) while the image stays 28 dp, which leaves 3
    // dp of extra tappable margin on each side around the icon.
    Box(
        modifier = modifier
            .size(touchSize)
            .noRippleClickable(onClick),
        contentAlignment = Alignment.Center
    ) {
        Image(
            painter = painterResource(icon),
            contentDescription = description,
            modifier = Modifier.size(28.dp)
        )
    }
}

// Panel of media and order actions; shows a progress indicator while media is busy.
@Composable
private fun MoreMessagePanel(
    mediaBusy: Boolean,
    showOrders: Boolean = false,
    onPickImage: () -> Unit,
    onPickVideo: () -> Unit,
    onOpenOrders: () -> Unit = {}
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(132.dp)
            .background(Color(0xFFF8F8F8))
            .padding(AppSpacing.large),
        horizontalArrangement = Arrangement.spacedBy(AppSpacing.section),
        verticalAlignment = Alignment.Top
    ) {
        // Every action gets the same enabled value, so while mediaBusy is true all of them,
        // including orders, receive enabled = false.
        MoreMessageAction(
            icon = Res.drawable.figma_image_source_gallery_vector,
            description = "图片",
            enabled = !mediaBusy,
            onClick = onPickImage
        )
        MoreMessageAction(
            icon = Res.drawable.figma_mine_profile_video_vector,
            description = "视频",
            enabled = !mediaBusy,
            onClick = onPickVideo
        )
        // Orders appears only when the caller opts in, and onOpenOrders defaults to a no-op so
        // callers without orders can leave it out.
        if (showOrders) {
            MoreMessageAction(
                icon = Res.drawable.figma_mine_order_vector,
                description = "订单",
                enabled = !mediaBusy,
                onClick = onOpenOrders
            )
        }
        // The spinner is added as the last item of the row, after the actions rather than over
        // them, and is spaced like them.
        if (mediaBusy) {
            CircularProgressIndicator(
                modifier = Modifier.size(AppSizes.progress),
                color = ChatGold
            )
        }
    }
}
