/*
 * Draws a merchant store header as a stacked Box: a dark fill, then a cropped cover image at
 * partial alpha, then a black scrim, then a column holding the navigation bar, logo, name and
 * statistics. The four callbacks go unchanged to MerchantNavBar. A null info still renders: the
 * name falls back to a default label and the statistics lines are left out.
 */
package com.garderex.userapp.feature.home

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.OfficialAccountBadge
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.domain.model.MerchantStoreInfo
import org.jetbrains.compose.resources.painterResource
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.figma_mine_profile_header

/**
 * Alpha 0.58 black over the 0.72-alpha cover image darkens the picture so the white name and the
 * 0.85-alpha subtext drawn on it stand out.
 */
private val StoreHeaderOverlay = Color.Black.copy(alpha = 0.58f)
private val StoreHeaderSubText = Color.White.copy(alpha = 0.85f)

/**
 * Internal, so other files in this module can use it; here it is the gap under the statistics.
 */
internal val MerchantContentInset: Dp = 10.dp

// Store header: dimmed cover image, navigation bar, logo, name and statistics.
@Suppress("LongMethod")
@Composable
private fun MerchantHeader(
    info: MerchantStoreInfo?,
    onBack: () -> Unit,
    onSearch: () -> Unit,
    onMerchantChat: () -> Unit,
    onShare: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The Column is the only child not using matchParentSize, so it alone sets the header's
    // height; the image and scrim then stretch to that size.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .background(Color(0xFF2B2117)),
    ) {
        // Crop fills the header's bounds whatever the image's aspect ratio, trimming the edges,
        // and alpha 0.72 lets the 0xFF2B2117 fill show through.
        Image(
            painter = painterResource(Res.drawable.figma_mine_profile_header),
            contentDescription = null,
            modifier = Modifier.matchParentSize(),
            contentScale = ContentScale.Crop,
            alpha = 0.72f,
        )
        // Box children draw in order, so this scrim must come after the image to cover it.
        Box(
            modifier = Modifier
                .matchParentSize()
                .background(StoreHeaderOverlay),
        )
        // statusBarsPadding moves the content below the status bar while the image and scrim still
        // reach the top edge.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            MerchantNavBar(
                onBack = onBack,
                onSearch = onSearch,
                onMerchantChat = onMerchantChat,
                onShare = onShare,
            )
            Spacer(Modifier.height(AppSpacing.large))
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = AppSpacing.large),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                MerchantLogo(info)
                Spacer(Modifier.width(AppSpacing.medium))
                // weight(1f) gives this column only the width left after the logo and spacer, so a
                // long name is bounded here.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(AppSpacing.compact),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // ifBlank turns an empty or whitespace name into null so it gets the same
                        // fallback as a null info. weight(1f, fill = false) lets the name shrink
                        // and ellipsize to keep room for the badge without stretching past its
                        // text, so the badge stays right beside it.
                        Text(
                            text = info?.name?.ifBlank { null } ?: "店铺",
                            modifier = Modifier.weight(1f, fill = false),
                            color = Color.White,
                            fontWeight = FontWeight.Bold,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            style = AppTypography.pageTitle,
                        )
                        OfficialAccountBadge(userId = info?.userId)
                    }
                    // Both lines are skipped when info or statistics is null. A rating of 4.8 with
                    // sales of 120 gives "4.8分  已售120"; a null rating shows the placeholder text
                    // instead.
                    info?.statistics?.let { st ->
                        Text(
                            text = (st.rating?.let { "${it}分" } ?: "暂无评价") + "  已售${st.sales}",
                            color = StoreHeaderSubText,
                            style = AppTypography.hint,
                        )
                        Text(
                            text = "粉丝 ${st.fans}  ·  笔记 ${st.notes}篇",
                            color = StoreHeaderSubText,
                            style = AppTypography.hint,
                        )
                    }
                }
            }
            Spacer(Modifier.height(MerchantContentInset))
        }
    }
}
