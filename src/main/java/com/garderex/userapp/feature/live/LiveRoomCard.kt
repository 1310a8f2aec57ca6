/*
 * Draws one live-room tile: a 9:11 cover with a status badge in the top-right corner, then an info
 * area with a title and an anchor row showing avatar, nickname and viewer count. LiveRoomCard
 * reads only fields of the LiveRoom it is given and keeps no state of its own. It hands
 * room.status to StatusBadge, which picks a label and colour and passes them to TextBadge. The
 * same status also decides whether the small "直播" tag appears under the avatar. Colours and sizes
 * come from private constants at the end of the file.
 */
package com.garderex.userapp.feature.live

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil3.compose.AsyncImage

import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.domain.model.LiveRoom
import com.garderex.userapp.domain.model.LiveRoomStatus

import org.jetbrains.compose.resources.painterResource

import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.live_default_avatar
import userapp.shared.generated.resources.live_watch_icon

/**
 * 封面 9:11 竖向。
 *
 * Layout:
 * ```
 * Column(白色背景, 卡片圆角)
 * ├─ Box(9:11 比例，封面背景)
 * │   ├─ Image(real cover)
 * │   ├─ Placeholder Image / default cover
 * │   └─ 状态角标
 * └─ Column(信息区)
 *     ├─ title
 *     └─ Row(anchor)
 *         ├─ Box(头像 24dp + AsyncImage + 占位/错误 fallback + 直播标签)
 *         ├─ Text(nickname, ellipsis)
 *         └─ icon + count
 * ```
 */
@Composable
fun LiveRoomCard(
    room: LiveRoom,
    onClick: () -> Unit,
    onAnchorClick: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // The whole card is clickable, so any tap not taken by an inner clickable (the avatar box or
    // the nickname) reaches onClick.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(AppShapes.card)
            .background(CardBg)
            .clickable(onClick = onClick),
    ) {
        // 封面
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(COVER_RATIO)
                .background(CoverBg),
        ) {
            // 主内容：真 coverImg + 图片或默认占位图
            if (room.coverImg.isNotBlank()) {
                // Only a non-blank coverImg is loaded. A URL that fails to load shows just the
                // CoverBg background, because no placeholder or error painter is passed here.
                AsyncImage(
                    model = room.coverImg,
                    contentDescription = room.title,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            } else {
                // A blank or whitespace-only coverImg falls back to the bundled
                // live_default_avatar drawable, cropped to fill the 9:11 box.
                Image(
                    painter = painterResource(Res.drawable.live_default_avatar),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }

            // 状态角标 — 右上角
            StatusBadge(
                status = room.status,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = AppSpacing.small, end = AppSpacing.small),
            )
        }

        // 信息区
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = AppSpacing.small, vertical = AppSpacing.compact),
        ) {
            // 标题
            Text(
                text = room.title,
                color = TextDark,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                style = AppTypography.sectionTitle,
            )

            // The title is capped at two lines with an ellipsis, so the anchor row sits at most
            // two lines below the cover.
            Spacer(Modifier.height(AppSpacing.tiny))

            // 主播信息行
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // 头像 — 24dp, 错误/空头像用默认占位图
                val anchorFallback = painterResource(Res.drawable.live_default_avatar)
                // The box is 24dp wide and 28dp tall. The avatar is pinned to the top 24dp square,
                // and the extra 4dp gives the LIVING tag room to hang over the circle's bottom
                // edge. Because this box has its own clickable, a tap here calls onAnchorClick
                // instead of the card's onClick.
                Box(
                    modifier = Modifier
                        .size(AVATAR_SIZE, 28.dp)   // 正方形 + 小直播标签的高度
                        .clickable(onClick = onAnchorClick),
                    contentAlignment = Alignment.TopCenter,
                ) {
                    // The same anchorFallback painter is used while loading, on failure and when
                    // the model is null, so the avatar slot always shows an image. The grey
                    // background shows behind transparent parts of the loaded image.
                    AsyncImage(
                        model = room.anchorAvatar,
                        contentDescription = null,
                        modifier = Modifier
                            .size(AVATAR_SIZE)
                            .clip(AppShapes.circle)
                            .border(AppBorders.standard, Color(0xFFFF2442), AppShapes.circle)
                            .background(Color(0xFFE0E0E0)),
                        placeholder = anchorFallback,
                        error = anchorFallback,
                        fallback = anchorFallback,
                        contentScale = ContentScale.Crop,
                    )
                    // 小型红色 "直播" 标签 — 叠加在正方形底部
                    if (room.status == LiveRoomStatus.LIVING) {
                        // This tag appears only for LIVING rooms. Its 6sp text with 7sp line
                        // height is kept on one line with softWrap off, so it cannot push the box
                        // taller than 28dp.
                        Text(
                            text = "直播",
                            modifier = Modifier
                                .align(Alignment.BottomCenter)
                                .clip(AppShapes.tag)
                                .background(Color(0xFFFF2442))
                                .padding(horizontal = AppSpacing.micro),
                            color = Color.White,
                            softWrap = false,
                            maxLines = 1,
                            style = AppTypography.assistLabel.copy(fontSize = 6.sp, lineHeight = 7.sp),
                        )
                    }
                }

                // The nickname is tappable as well and fires onAnchorClick, the same callback as
                // the avatar. A blank or empty nickname is shown as "主播".
                Spacer(Modifier.width(AppSpacing.tiny))

                // 主播名称
                Text(
                    text = room.anchorNickname.ifBlank { "主播" },
                    modifier = Modifier
                        .weight(1f)
                        .clickable(onClick = onAnchorClick),
                    color = TextGray,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = AppTypography.assistLabel,
                )

                // 观看人数（观看图标 + 数字）
                Image(
                    painter = painterResource(Res.drawable.live_watch_icon),
                    contentDescription = null,
                    modifier = Modifier.size(12.dp),
                )
                // weight(1f) on the nickname makes it take all the space left over, so the watch
                // icon and count stay at the right end and a long name is ellipsised.
                Spacer(Modifier.width(AppSpacing.micro))
                // The count is printed as raw digits with no abbreviation, so 12345 shows as
                // "12345".
                Text(
                    text = room.onlineCount.toString(),
                    color = TextGray,
                    style = AppTypography.assistLabel,
                )
            }
        }
    }
}

// -------------------------------------------------------------------------
// 状态角标 — 右上角
// -------------------------------------------------------------------------

@Composable
private fun StatusBadge(
    status: LiveRoomStatus,
    modifier: Modifier = Modifier,
) {
    // The when covers every LiveRoomStatus value. A new status value needs its own branch here,
    // with its own label and colour.
    when (status) {
        LiveRoomStatus.LIVING -> {
            TextBadge(label = "直播中", bg = LivingRed, modifier = modifier)
        }
        LiveRoomStatus.SCHEDULED -> {
            TextBadge(label = "待开播", bg = OfflineGray, modifier = modifier)
        }
        // SCHEDULED and ENDED share OfflineGray and differ only in their label text.
        LiveRoomStatus.ENDED -> {
            TextBadge(label = "已结束", bg = OfflineGray, modifier = modifier)
        }
    }
}

/**
 * Draws a pill-shaped badge with white bold text on the bg colour. The outer modifier from
 * StatusBadge supplies the alignment and corner padding, and it is applied before the clip and
 * background.
 */
@Composable
private fun TextBadge(
    label: String,
    bg: Color,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier
            .clip(AppShapes.pill)
            .background(bg)
            .padding(horizontal = AppSpacing.small, vertical = AppSpacing.tiny),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 直播中时显示声波图标
        if (label == "直播中") {
            // The sound-wave bars depend on an exact match with the label string. Only the LIVING
            // branch of StatusBadge passes "直播中", so changing that text there removes the bars.
            Row(
                horizontalArrangement = Arrangement.spacedBy(AppSpacing.hairline),
                verticalAlignment = Alignment.Bottom,
            ) {
                // There are three bars, each 1.5dp wide, with heights 4, 7 and 5dp. They are
                // bottom-aligned so they rise from a common baseline, like a level meter.
                Box(
                    modifier = Modifier.width(1.5.dp).height(4.dp).background(AppColors.surface),
                )
                Box(
                    modifier = Modifier.width(1.5.dp).height(7.dp).background(AppColors.surface),
                )
                Box(
                    modifier = Modifier.width(1.5.dp).height(5.dp).background(AppColors.surface),
                )
            }
            // This gap separates the bars from the label. It is added only together with the bars,
            // so other badges start with their text directly.
            Spacer(Modifier.width(AppSpacing.tiny))
        }
        Text(
            text = label,
            color = Color.White,
            fontWeight = FontWeight.Bold,
            style = AppTypography.assistLabel,
        )
    }
}

// -------------------------------------------------------------------------
// 颜色 & 几何
// -------------------------------------------------------------------------

private val CardBg = Color.White
/**
 * The cover background shows while the cover image loads and also when a non-blank cover URL fails
 * to load.
 */
private val CoverBg = AppColors.surfaceMuted
/**
 * OfflineGray is shared by the SCHEDULED and ENDED badges.
 */
private val OfflineGray = Color(0xD9999999)
/**
 * LivingRed is used only for the LIVING badge background.
 */
private val LivingRed = Color(0x99000000)
private val TextDark = AppColors.textPrimary
private val TextGray = AppColors.textSecondary

// 封面 9:11
private const val COVER_RATIO = 0.8181818f

/**
 * AVATAR_SIZE sets both the avatar circle and the width of its clickable box. The box height is a
 * separate literal, so changing this value leaves the 28dp height unchanged.
 */
private val AVATAR_SIZE = 24.dp
