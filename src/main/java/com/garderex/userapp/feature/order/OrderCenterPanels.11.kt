/*
 * Compose pieces for a group-buying order center list: a card for one GroupBuyingCenterOrder, an
 * empty-state message, a loading indicator and a status badge. Data flows one way. The card reads
 * the order's fields and reports user actions through two callbacks: opening the detail with the
 * whole order, and confirming with only its pinkId. GroupBuyingOrderListViewModel.statusText turns
 * the status code into badge text. The same code 4 both tints the badge and gates the confirm
 * button, so the two checks must change together.
 */
package com.garderex.userapp.feature.order

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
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
import coil3.compose.AsyncImage
import com.garderex.userapp.R
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.domain.model.GroupBuyingCenterOrder

/**
 * Only Gold is internal, so other files in this module can reuse it; the other colours stay
 * private to this file.
 */
private val CardBg = AppColors.surface
internal val Gold = AppColors.actionGold
private val TextDark = Color(0xFF1F2321)
private val TextGray = Color(0xFF8B8B90)
private val ImgPlaceholder = Color(0xFFF5F5F5)

@Composable private fun GroupBuyingCenterCard(
    order: GroupBuyingCenterOrder, onOpenDetail: (GroupBuyingCenterOrder) -> Unit, onConfirm: (Long) -> Unit,
) {
    Column(
        Modifier.fillMaxWidth().clip(AppShapes.largeCard).background(CardBg).padding(AppSpacing.medium),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            // weight(1f) gives the title only the space the badge leaves, and the one-line
            // ellipsis keeps a long combinationName from pushing the badge off the row.
            Text(
                text = order.combinationName,
                modifier = Modifier.weight(weight = 1f)
                    .padding(end = AppSpacing.small),
                color = TextDark,
                fontWeight = FontWeight.SemiBold,
                style = AppTypography.sectionTitle,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Passing status == 4 as isFailure switches the badge text colour, and the same check
            // gates the confirm button below.
            CenterStatusBadge(GroupBuyingOrderListViewModel.statusText(order.status), order.status == 4)
        }
        Spacer(Modifier.height(AppSpacing.small))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            // Only the first image is shown. For an empty list firstOrNull yields null, and the
            // placeholder background fills the fixed 80dp square.
            AsyncImage(
                model = order.images.firstOrNull(), contentDescription = null,
                modifier = Modifier.size(80.dp).clip(AppShapes.image).background(ImgPlaceholder),
                contentScale = ContentScale.Crop,
            )
            Spacer(Modifier.width(AppSpacing.small))
            Column(
                modifier = Modifier.weight(weight = 1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Prints joined over total as given, so joinedPeople 3 and people 5 render as 3/5,
                // with no clamping.
                Text(text = "参团人数：${order.joinedPeople}/${order.people}", color = TextDark, style = AppTypography.body)
                Spacer(Modifier.height(AppSpacing.compact))
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                    // totalWage and purchaseQuantity are interpolated directly, so the amount
                    // appears exactly as the model's value converts to a string.
                    Text(text = "团购价：￥${order.totalWage}", color = TextGray, style = AppTypography.hint)
                    Text(text = "X${order.purchaseQuantity}", color = TextGray, style = AppTypography.hint)
                }
            }
        }
        Spacer(Modifier.height(AppSpacing.small))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
            // The detail button is always shown and passes the whole order, while confirm passes
            // only pinkId.
            Box(
                modifier = Modifier.clip(AppShapes.tag).background(Color(0x26F8C008))
                    .noRippleClickable { onOpenDetail(order) }
                    .padding(horizontal = AppSpacing.small, vertical = AppSpacing.tiny),
                contentAlignment = Alignment.TopStart,
            ) { Text(text = "查看详情", color = TextDark, style = AppTypography.hint) }
            // Confirm action only for orders in status 4 that carry a pink id
            if (order.status == 4 && order.pinkId > 0L) {
                // The spacer sits inside the condition, so no trailing gap is left when the
                // confirm button is hidden.
                Spacer(Modifier.width(AppSpacing.small))
                Box(
                    modifier = Modifier.clip(AppShapes.tag).background(Gold)
                        .noRippleClickable { onConfirm(order.pinkId) }
                        .padding(horizontal = AppSpacing.small, vertical = AppSpacing.tiny),
                    contentAlignment = Alignment.TopStart,
                ) { Text(text = "前往确认", color = Color.White, style = AppTypography.hint) }
            }
        }
    }
}

/**
 * Shows a caller-supplied message under a fixed placeholder image, 120dp from the top.
 * CenterLoading uses the same offset, so swapping between the two does not shift the content.
 */
@Composable private fun CenterEmptyState(text: String) {
    Column(
        Modifier.fillMaxWidth().padding(top = 120.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        AsyncImage(
            model = R.drawable.bg_empty_placeholder, contentDescription = null,
            modifier = Modifier.size(88.dp), contentScale = ContentScale.Crop,
        )
        Spacer(Modifier.height(AppSpacing.medium))
        Text(text = text, color = AppColors.labelCharcoal, style = AppTypography.bodyEmphasis)
    }
}

@Composable private fun CenterLoading() = Column(
    Modifier.fillMaxWidth().padding(top = 120.dp),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.CenterHorizontally,
) { ZkTrophyLoader() }

/**
 * isFailure chooses unavailableNavy instead of white for the text on the shared mask background;
 * the status string is shown unchanged.
 */
@Composable private fun CenterStatusBadge(status: String, isFailure: Boolean) {
    Box(
        modifier = Modifier.clip(AppShapes.tag).background(AppColors.statusMaskBg),
        contentAlignment = Alignment.TopStart,
    ) {
        Text(
            text = status,
            modifier = Modifier.padding(horizontal = AppSpacing.small, vertical = AppSpacing.compact),
            color = if (isFailure) AppColors.unavailableNavy else Color.White,
            fontWeight = FontWeight.SemiBold,
            style = AppTypography.hint,
        )
    }
}
