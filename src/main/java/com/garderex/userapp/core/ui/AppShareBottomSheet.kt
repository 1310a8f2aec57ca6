/*
 * Shows a modal bottom sheet for an AppShareContent, offering three share channels (WeChat
 * session, WeChat timeline and copy link) plus a cancel row. The caller drives it through the
 * visible flag and the content. The sheet keeps the last non-null content so it can still render
 * while its exit animation plays. A local flag keeps it in composition until hide() has finished.
 * The sheet shares nothing itself: every action is reported through onWeChatShare, onCopyText,
 * onMessage and onDismiss. Channel icons are drawn on canvases, except copy link, which uses a
 * drawable resource.
 */
package com.garderex.userapp.core.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.garderex.userapp.core.platform.WeChatShareScene
import com.garderex.userapp.core.platform.WeChatWebpageShare
import com.garderex.userapp.core.share.AppShareContent
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography

import org.jetbrains.compose.resources.painterResource

import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.share_copy_link

/**
 * Closing is the caller's job: the channel items and the cancel row call onDismiss, and the caller
 * is expected to set visible to false. The sheet then animates out on its own while it still shows
 * the retained content.
 */
@Composable
fun AppShareBottomSheet(
    visible: Boolean,
    content: AppShareContent?,
    onCopyText: (String) -> Unit,
    onWeChatShare: (WeChatWebpageShare) -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    tags: AppShareSheetTags = AppShareSheetTags(),
    onMessage: (String) -> Unit = {},
) {
    // 保留最近一次非空内容，系统退出动画期间父级可能已清空 content。
    var retainedContent by remember { mutableStateOf<AppShareContent?>(null) }
    // The effect runs after composition, so on the first frame with new content, shown comes
    // straight from content. retainedContent only matters once the parent passes null again.
    LaunchedEffect(content) {
        if (content != null) retainedContent = content
    }
    val shown = content ?: retainedContent
    // Content that is null and was never set keeps the sheet closed even when visible is true.
    val open = visible && shown != null
    // BACK / 下滑关闭 -> 真正 hide()，ModalBottomSheet 自播退出动画。
    val state = rememberModalBottomSheetState(
        skipPartiallyExpanded = true,
    )
    // Controls whether ModalBottomSheet is in the tree at all, separately from open. This lets the
    // sheet stay mounted for the whole hide animation.
    var shown_ by remember { mutableStateOf(false) }
    // Trace: open goes from false to true with shown_ false, so this only mounts the sheet. Open
    // goes to false, so hide() suspends until the animation ends. Open goes back to true during
    // hide(): this effect is cancelled before shown_ is cleared, so the new run sees shown_ true
    // and calls show() instead of remounting.
    LaunchedEffect(open) {
        if (open) {
            if (!shown_) shown_ = true else state.show()
        } else if (shown_) {
            // 父级设 hidden → 主动触发退出动画，hide() 完成后挂树移除，
            // 期间仍保留 retainedContent 显示内容，不闪烁。
            state.hide()
            // Reached only after hide() returns. Clearing shown_ earlier would remove the sheet
            // mid-animation.
            shown_ = false
        }
    }
    if (shown_) {
        // With dragHandle set to null, the grey bar at the top of the column is the only handle
        // shown.
        ModalBottomSheet(
            onDismissRequest = onDismiss,
            modifier = modifier,
            sheetState = state,
            sheetMaxWidth = AppDesignWidth,
            shape = AppShapes.bottomSheet,
            containerColor = AppColors.surface,
            scrimColor = Color.Black.copy(alpha = 0.5f),
            dragHandle = null,
        )
        {
            // Remembered so the same source survives recomposition; indication is null, so clicks
            // inside the sheet show no ripple.
            val sheetInteractionSource = remember { MutableInteractionSource() }
            // 不固定高度：最小高度 176dp，由内容撑开。
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 176.dp)
                    .clip(AppShapes.bottomSheet)
                    .background(AppColors.surface)
                    // 拦截点击：点击 sheet 内部不应触发 onDismissRequest（遮罩）。
                    .clickable(interactionSource = sheetInteractionSource, indication = null) {}
                    .padding(start = AppSpacing.large, top = AppSpacing.small, end = AppSpacing.large, bottom = AppSpacing.large)
                    .testTag(tags.sheet),
                verticalArrangement = Arrangement.spacedBy(AppSpacing.medium),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // A 40 by 4 dp grey bar drawn in the column's first slot.
                Box(
                    modifier = Modifier
                        .size(width = 40.dp, height = 4.dp)
                        .clip(AppShapes.tag)
                        .background(Color(0xFFE0E0E0))
                )
                // The items are centered as a group, with medium spacing between them. Top
                // alignment keeps the icons level even if labels differ.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        // 与频道项 68dp 等高。
                        .heightIn(min = 68.dp),
                    horizontalArrangement = Arrangement.spacedBy(AppSpacing.medium, Alignment.CenterHorizontally),
                    verticalAlignment = Alignment.Top
                ) {
                    // A failed lookup covers two cases: there is no content, or
                    // toWeChatWebpageShare returns null. Either case only posts a message. The
                    // sheet is dismissed on both the success and the failure path.
                    ShareChannelItem(
                        label = "微信好友",
                        testTag = tags.weChatFriend,
                        icon = { WeChatFriendIcon() },
                        onClick = {
                            val share = shown?.toWeChatWebpageShare(WeChatShareScene.SESSION)
                            if (shown != null && share != null) onWeChatShare(share) else onMessage("分享链接获取失败")
                            onDismiss()
                        }
                    )
                    // Same flow as the friend item, with the TIMELINE scene instead of SESSION.
                    ShareChannelItem(
                        label = "朋友圈",
                        testTag = tags.weChatMoments,
                        icon = { WeChatMomentsIcon() },
                        onClick = {
                            val share = shown?.toWeChatWebpageShare(WeChatShareScene.TIMELINE)
                            if (shown != null && share != null) onWeChatShare(share) else onMessage("分享链接获取失败")
                            onDismiss()
                        }
                    )
                    // Unlike the WeChat items, null content does nothing here. No message is
                    // posted and the sheet stays open.
                    ShareChannelItem(
                        label = "复制链接",
                        testTag = tags.copyLink,
                        icon = { CopyLinkIcon() },
                        onClick = {
                            shown?.let {
                                // The copied string comes from the content's copyText(), not from
                                // the WeChat share object.
                                onCopyText(it.copyText())
                                onMessage("复制成功")
                                onDismiss()
                            }
                        }
                    )
                }
                // Full-width divider, AppBorders.divider thick, separating the channels from
                // cancel.
                Box(modifier = Modifier.fillMaxWidth().height(AppBorders.divider).background(Color(0xFFEBEBEB)))
                val cancelInteractionSource = remember { MutableInteractionSource() }
                // Cancel passes onDismiss straight to clickable, with no message, and keeps at
                // least 43 dp of touch height.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 43.dp)
                        .clickable(interactionSource = cancelInteractionSource, indication = null, onClick = onDismiss)
                        .testTag(tags.cancel),
                    contentAlignment = Alignment.Center
                ) {
                    Text("取消", color = AppColors.textSecondary, fontWeight = FontWeight.Medium, textAlign = TextAlign.Center, style = AppTypography.button)
                }
            }
        }
    }
}

/**
 * Each channel is a fixed 52 by 68 dp cell, which is why the row's minimum height is 68 dp. The
 * icon sits above a single-line label, and the whole cell is one click target with no ripple.
 */
@Composable
private fun ShareChannelItem(
    label: String,
    testTag: String,
    icon: @Composable () -> Unit,
    onClick: () -> Unit
) {
    val channelInteractionSource = remember { MutableInteractionSource() }
    Column(
        modifier = Modifier
            .size(width = 52.dp, height = 68.dp)
            .clickable(interactionSource = channelInteractionSource, indication = null, onClick = onClick)
            .testTag(testTag),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.small),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        icon()
        Text(
            text = label,
            color = AppColors.textSecondary,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
            maxLines = 1,
            style = AppTypography.assistLabel
        )
    }
}

/**
 * All positions and radii scale with the 44 dp canvas. Example: the first white bubble has a
 * radius of 0.2 × 44 = 8.8 dp and is centered at (18.92, 19.8) dp. The four small green circles
 * are drawn last so they sit on top of the two bubbles.
 */
@Composable
private fun WeChatFriendIcon() {
    androidx.compose.foundation.Canvas(Modifier.size(44.dp)) {
        drawCircle(color = Color(0xFF28C445))
        drawCircle(color = Color.White, radius = size.minDimension * 0.2f, center = androidx.compose.ui.geometry.Offset(size.width * 0.43f, size.height * 0.45f))
        drawCircle(color = Color.White, radius = size.minDimension * 0.18f, center = androidx.compose.ui.geometry.Offset(size.width * 0.6f, size.height * 0.58f))
        drawCircle(color = Color(0xFF28C445), radius = size.minDimension * 0.035f, center = androidx.compose.ui.geometry.Offset(size.width * 0.38f, size.height * 0.43f))
        drawCircle(color = Color(0xFF28C445), radius = size.minDimension * 0.035f, center = androidx.compose.ui.geometry.Offset(size.width * 0.5f, size.height * 0.43f))
        drawCircle(color = Color(0xFF28C445), radius = size.minDimension * 0.03f, center = androidx.compose.ui.geometry.Offset(size.width * 0.55f, size.height * 0.57f))
        drawCircle(color = Color(0xFF28C445), radius = size.minDimension * 0.03f, center = androidx.compose.ui.geometry.Offset(size.width * 0.66f, size.height * 0.57f))
    }
}

@Composable
private fun WeChatMomentsIcon() {
    // Eight colors, one per wedge. The order decides which wedge gets which color as the rotation
    // steps around.
    val colors = listOf(
        Color(0xFFF57659),
        Color(0xFFF0B360),
        Color(0xFFEFDE58),
        Color(0xFFBBEF5C),
        Color(0xFF61F15E),
        Color(0xFF5BE4EE),
        Color(0xFF5C9BF6),
        Color(0xFF6D58F1),
    )
    androidx.compose.foundation.Canvas(Modifier.size(44.dp)) {
        val center = androidx.compose.ui.geometry.Offset(size.width / 2f, size.height / 2f)
        // Each wedge is rotated index × 45°, so the eight wedges cover 8 × 45 = 360°. Each one
        // sweeps only 30° (from -15° to 15°), which leaves a 15° gap between neighbours.
        colors.forEachIndexed { index, color ->
            rotate(index * 45f, pivot = center) {
                // The arc's box is inset 10% on each side and is 80% of the canvas, so it stays
                // centered on the same pivot used for the rotation.
                drawArc(
                    color = color,
                    startAngle = -15f,
                    sweepAngle = 30f,
                    useCenter = true,
                    topLeft = androidx.compose.ui.geometry.Offset(size.width * 0.10f, size.height * 0.10f),
                    size = Size(size.width * 0.80f, size.height * 0.80f)
                )
            }
        }
        // Painted after the wedges, this white disc covers their shared center point, with a
        // radius of 0.17 × 44 ≈ 7.5 dp.
        drawCircle(color = Color.White, radius = size.minDimension * 0.17f, center = center)
    }
}

@Composable
private fun CopyLinkIcon() {
    // contentDescription is null, so the image adds no accessibility text. The label below it
    // names the channel.
    Image(
        painter = painterResource(Res.drawable.share_copy_link),
        contentDescription = null,
        modifier = Modifier.size(44.dp),
        contentScale = ContentScale.Fit,
    )
}
