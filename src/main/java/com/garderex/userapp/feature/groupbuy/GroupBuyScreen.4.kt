/*
 * Draws one group-buy activity as a card: a cover image on the left and, beside it, a fixed-height
 * column with the title and countdown, the spec tags, and a price banner. A clock that updates
 * once per second feeds the remaining time. That time, combined with isActive and isFull, gives
 * one availableForSale flag, which picks the banner artwork, the price colour and the action label
 * together. Tapping the card calls onOpen, and tapping the sign-up count line calls onShare.
 */
package com.garderex.userapp.feature.groupbuy

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.core.util.currentTimeMillis
import com.garderex.userapp.domain.model.GroupBuyActivity
import kotlinx.coroutines.delay
import org.jetbrains.compose.resources.painterResource
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.group_price_active
import userapp.shared.generated.resources.group_price_ended

/**
 * Gold used only for the sign-up count and invite line under the price.
 */
private val GroupGoldDark = Color(0xFFC58003)

/**
 * Price colour while the activity can still be joined; otherwise the price falls back to
 * GroupText.
 */
private val GroupRed = Color(0xFFFD5F3C)

private val GroupText = AppColors.textBody

@Composable
private fun GroupBuyActivityCard(
    activity: GroupBuyActivity,
    onOpen: () -> Unit,
    onShare: () -> Unit
) {
    // Ticks once per second so the countdown stays current.
    var now by remember(activity.id) { mutableLongStateOf(currentTimeMillis()) }
    // Keyed on activity.id like the remembered clock, so showing a different activity restarts the
    // loop. The loop never exits on its own; it stops only when the coroutine is cancelled as the
    // card leaves composition.
    LaunchedEffect(activity.id) {
        while (true) {
            delay(1000)
            now = currentTimeMillis()
        }
    }
    // Clamped at zero so the badge never gets a negative duration. For example, stopTimeMs 10_000
    // and now 12_000 give -2_000, which becomes 0.
    val remaining = (activity.stopTimeMs - now).coerceAtLeast(0L)
    // An activity is joinable only if all three hold. A full or expired activity is shown as
    // unavailable even while isActive is still true.
    val availableForSale = activity.isActive && remaining > 0L && !activity.isFull
    // Only the first spec is shown. With no specs, the labour and fee tags are skipped and only
    // the fallback tag appears.
    val spec = activity.specs.firstOrNull()
    // The outer padding sets the gap around the card and sits outside the clip. The inner padding
    // sits inside the surface, so the clickable area covers the whole rounded card.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = AppSpacing.small, vertical = AppSpacing.tiny)
            .clip(AppShapes.card)
            .background(AppColors.surface)
            .noRippleClickable(onClick = onOpen)
            .padding(AppSpacing.small)
    ) {
        // A null model when images is empty leaves just the grey placeholder background.
        AsyncImage(
            model = activity.images.firstOrNull(),
            contentDescription = activity.title,
            modifier = Modifier
                .size(width = 86.dp, height = 104.dp)
                .clip(AppShapes.image)
                .background(Color(0xFFF2F2F2)),
            contentScale = ContentScale.Crop
        )
        Spacer(Modifier.width(AppSpacing.small))
        // The 104.dp height matches the image so SpaceBetween pins the title row to the top and
        // the price banner to the bottom.
        Column(
            modifier = Modifier
                .weight(1f)
                .height(104.dp),
            verticalArrangement = Arrangement.SpaceBetween
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = activity.title,
                    modifier = Modifier.weight(1f),
                    color = GroupText,
                    style = AppTypography.sectionTitle,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // Receives the already clamped remaining value, so it shows zero after the stop
                // time rather than a negative count.
                CountdownBadge(remaining)
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(AppSpacing.small)
            ) {
                // A null spec or a blank suk both fall through to the same default group-buy
                // label.
                SpecTag((spec?.suk ?: "").ifBlank { "团购" })
                spec?.let {
                    SpecTag("工费:${it.laborCost}元/g")
                    // The fee is a string. Unparseable text counts as 0.0, so "abc" and "0" both
                    // hide the tag, while "3.5" shows it.
                    if ((it.additionalFee.toDoubleOrNull() ?: 0.0) > 0.0) {
                        SpecTag("附加费:${it.additionalFee}元")
                    }
                }
            }
            // The banner image fills this box with FillBounds and is stretched to the full width
            // at 44.dp. The text row below is drawn over it.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(44.dp)
                    .clip(AppShapes.card)
            ) {
                Image(
                    painter = painterResource(
                        if (availableForSale) {
                            Res.drawable.group_price_active
                        } else {
                            Res.drawable.group_price_ended
                        }
                    ),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.FillBounds
                )
                Row(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(horizontal = AppSpacing.small),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    Column {
                        Row(verticalAlignment = Alignment.Bottom) {
                            Text(
                                "团购价¥",
                                color = if (availableForSale) GroupRed else GroupText,
                                style = AppTypography.hint,
                                fontWeight = FontWeight.Bold
                            )
                            Text(
                                activity.priceYuan,
                                color = if (availableForSale) GroupRed else GroupText,
                                style = AppTypography.inlineAmount,
                                fontWeight = FontWeight.Bold
                            )
                        }
                        // Depends only on isActive, so the invite line still appears, and can
                        // still trigger onShare, once the activity is full or its time has run
                        // out.
                        if (activity.isActive) Text(
                            "(已有${activity.sales}人报名，邀请好友)",
                            modifier = Modifier.noRippleClickable(onClick = onShare),
                            color = GroupGoldDark,
                            style = AppTypography.assistLabel,
                            maxLines = 1
                        )
                    }
                    // When the activity is unavailable, a non-blank statusName wins. Only if it is
                    // blank does the label choose between the full and ended texts, based on
                    // isFull.
                    Text(
                        if (availableForSale) "我要报名" else activity.statusName.ifBlank {
                            if (activity.isFull) "已满员" else "已结束"
                        },
                        color = if (availableForSale) GroupText else Color.White,
                        style = AppTypography.sectionTitle,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
    }
}
