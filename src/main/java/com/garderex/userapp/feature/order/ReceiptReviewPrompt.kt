/*
 * Shows the confirmation screen after an order's receipt is confirmed, then asks the user to rate
 * the order's first item with one to five stars. The only local state is the selected rating,
 * which the star row writes and the main button reads when it hands the value to `onReview`.
 * Leaving, whether from the top bar or the secondary button, goes through the same `onBack`
 * callback. The file-level `Ink` and `Gold` colours keep the headings, stars and primary button in
 * matching tones.
 */
package com.garderex.userapp.feature.order

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.garderex.userapp.core.ui.AppTopBar
import com.garderex.userapp.core.ui.AppTopBarDefaults
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.domain.model.Order
import com.garderex.userapp.navigation.AppRoutes
import org.jetbrains.compose.resources.painterResource
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.figma_product_review_star_vector

/**
 * `isBeiMallOrder` only changes the wording of the thank-you line. `onReview` receives the rating
 * held at tap time, which is 0 when no star was chosen.
 */
@Composable
fun ReceiptReviewPrompt(
    order: Order,
    isBeiMallOrder: Boolean,
    onBack: () -> Unit,
    onReview: (Int) -> Unit,
) {
    // Only the first line item is shown. An empty item list gives null, which leaves the image
    // model null, the name and spec text empty, and the review button disabled.
    val item = order.items.firstOrNull()
    // Keyed on `orderNo`, so passing a different order resets the rating to 0. Plain `remember`
    // keeps it across recompositions but not across recreation of the composition.
    var rating by remember(order.orderNo) { mutableIntStateOf(0) }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(AppColors.surfaceMuted),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        AppTopBar(
            title = "确认收货",
            pagePath = AppRoutes.ORDER,
            onBack = onBack,
            layout = AppTopBarDefaults.standard44(),
        )
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .height(176.dp)
                .background(AppColors.surface),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            Box(
                modifier = Modifier
                    .size(48.dp)
                    .background(Color(0xFFF0FBF0), AppShapes.circle),
                contentAlignment = Alignment.Center,
            ) {
                Canvas(modifier = Modifier.size(24.dp)) {
                    // The two segments share the vertex at (0.42, 0.74) and together form a check
                    // mark. On the 24dp canvas they run from about (4.3, 12.2)dp down to (10.1,
                    // 17.8)dp, then up to (20.2, 6.5)dp. Round caps smooth the joint.
                    drawLine(Color(0xFF4CAF50), Offset(size.width * 0.18f, size.height * 0.51f), Offset(size.width * 0.42f, size.height * 0.74f), strokeWidth = 2.dp.toPx(), cap = StrokeCap.Round)
                    drawLine(Color(0xFF4CAF50), Offset(size.width * 0.42f, size.height * 0.74f), Offset(size.width * 0.84f, size.height * 0.27f), strokeWidth = 2.dp.toPx(), cap = StrokeCap.Round)
                }
            }
            Spacer(Modifier.height(AppSpacing.medium))
            Text("确认收货成功", style = AppTypography.keyData, fontWeight = FontWeight.Bold, color = Ink)
            Spacer(Modifier.height(AppSpacing.medium))
            // The mall name inside the sentence is picked from `isBeiMallOrder`. The rest of the
            // sentence is the same for both kinds of order.
            Text(
                text = "感谢您对 ${if (isBeiMallOrder) "贝币商城" else "商城"} 的支持与信任",
                style = AppTypography.body,
                color = AppColors.textSecondary,
            )
        }
        // The top padding comes before the clip and background, so it leaves an unpainted gap that
        // shows the parent's `surfaceMuted` colour as a divider. The trailing padding insets the
        // content inside the white card.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = AppSpacing.hairline)
                .clip(AppShapes.largeCard)
                .background(AppColors.surface)
                .padding(AppSpacing.large),
            verticalArrangement = Arrangement.spacedBy(AppSpacing.large),
        ) {
            Text(
                "快来评价这件宝贝吧",
                modifier = Modifier.align(Alignment.CenterHorizontally),
                style = AppTypography.sectionTitle,
                fontWeight = FontWeight.Bold,
                color = Ink,
            )
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 72.dp)
                    .clip(AppShapes.card)
                    .background(AppColors.surfaceMuted)
                    .padding(AppSpacing.medium),
                horizontalArrangement = Arrangement.spacedBy(AppSpacing.medium),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                AsyncImage(
                    model = item?.image,
                    contentDescription = null,
                    modifier = Modifier
                        .size(48.dp)
                        .clip(AppShapes.card),
                    contentScale = ContentScale.Crop,
                )
                Column(verticalArrangement = Arrangement.spacedBy(AppSpacing.tiny)) {
                    Text(
                        item?.name.orEmpty(),
                        style = AppTypography.body,
                        fontWeight = FontWeight.Bold,
                        color = Ink,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // Uses `sku` when `specification` is null or blank. When both are missing, the
                    // label prefix is shown with nothing after it.
                    Text(
                        text = "规格：${item?.specification.orEmpty().ifBlank { item?.sku.orEmpty() }}",
                        style = AppTypography.assistLabel,
                        color = AppColors.textHint,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(AppSpacing.small),
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(AppSpacing.tiny),
                    verticalAlignment = Alignment.Top,
                ) {
                    // `starIndex` runs from 1 to 5, and tapping a star sets the rating to that
                    // number. For example, tapping the third star gives rating 3, so stars 1–3 are
                    // tinted `Gold` and stars 4–5 stay grey. Tapping a star again leaves the value
                    // unchanged, and no tap sets it back to 0.
                    repeat(5) { index ->
                        val starIndex = index + 1
                        Box(
                            modifier = Modifier
                                .size(32.dp)
                                .clickable { rating = starIndex },
                            contentAlignment = Alignment.Center,
                        ) {
                            Image(
                                painter = painterResource(Res.drawable.figma_product_review_star_vector),
                                contentDescription = "$starIndex 星",
                                modifier = Modifier.size(27.dp),
                                colorFilter = ColorFilter.tint(if (starIndex <= rating) Gold else Color(0xFFD9D9D9)),
                            )
                        }
                    }
                }
                // Rating 0 is treated as "nothing selected" and shows the prompt. Any other value
                // echoes the chosen star count.
                Text(
                    text = if (rating == 0) "点击星星评分，分享真实感受" else "已选择 ${rating} 星",
                    style = AppTypography.hint,
                    color = AppColors.textHint,
                    lineHeight = AppTypography.hint.lineHeight,
                )
            }
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = AppSpacing.medium),
                verticalArrangement = Arrangement.spacedBy(AppSpacing.medium),
                horizontalAlignment = Alignment.Start,
            ) {
                // Clipping before the background gives the pill-shaped fill, and `clickable` after
                // the clip keeps the ripple inside the pill. The button is enabled only when an
                // item exists. It forwards the current rating without checking it, so 0 can reach
                // `onReview`.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 44.dp)
                        .clip(AppShapes.pill)
                        .background(Gold)
                        .clickable(enabled = item != null) { onReview(rating) },
                    contentAlignment = Alignment.Center,
                ) {
                    Text("立即发表评价", style = AppTypography.compactAction, fontWeight = FontWeight.Bold, color = Ink)
                }
                // This secondary action reuses `onBack`, so dismissing here behaves the same as
                // the top bar's back navigation.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 40.dp)
                        .clickable(onClick = onBack),
                    contentAlignment = Alignment.Center,
                ) {
                    Text("稍后再说", style = AppTypography.body, fontWeight = FontWeight.Medium, color = AppColors.textSecondary)
                }
            }
        }
    }
}

/**
 * Dark text colour shared by the headings, item name and primary button label.
 */
private val Ink = Color(0xFF1A1A1A)

/**
 * Shared by the selected stars and the primary button background, so the two always match.
 */
private val Gold = AppColors.actionGold
