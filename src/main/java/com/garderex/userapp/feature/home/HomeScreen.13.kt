/*
 * Draws one product card as a fixed-width column: a cached remote image on top, then a text block
 * with a one-line name, a price row holding a small round add-to-cart button, and a sales label.
 * The caller owns all state and passes it in. Tapping anywhere on the card calls onClick, while
 * tapping the round button calls onAddToCart. While adding is true, the button shows a spinner.
 * The price arrives as a ready-made string and only gets the yuan sign prefixed here.
 */
package com.garderex.userapp.feature.home

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.garderex.userapp.core.image.rememberCachedUrlImage
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.domain.model.GoldBarProduct
import org.jetbrains.compose.resources.painterResource
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.figma_tab_plus_vector

/**
 * These aliases name theme colors by their role on the card. Red goes to the price and gold to the
 * action button.
 */
private val TextDark = AppColors.textPrimary
private val TextHint = AppColors.textHint
private val Gold = AppColors.actionGold
private val GoldBarPriceRed = AppColors.price

// Gold bar product tile: image, name, estimated price, add-to-cart button and sales count.
@Composable
private fun GoldBarItem(
    product: GoldBarProduct,
    estimateYuan: String,
    onClick: () -> Unit,
    adding: Boolean,
    cartDisabled: Boolean,
    onAddToCart: () -> Unit,
) {
    // 商品价格红色强化（金色仅保留在主操作按钮）
    val categoryHeight = 46.dp
    // This value is both the button's diameter and the price row's minimum height, so the row
    // never gets shorter than the button.
    val actionSize = 18.dp
    // The fixed 111dp width lets tiles line up side by side. The 120dp minimum height stops cards
    // with little content from shrinking.
    Column(
        modifier = Modifier
            .width(111.dp)
            .heightIn(min = 120.dp)
            .clickable(onClick = onClick),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // 每个卡片独立加载图片
        AsyncImage(
            model = rememberCachedUrlImage(product.imageUrl),
            contentDescription = null,
            modifier = Modifier
                .fillMaxWidth()
                .height(60.dp)
                .clip(AppShapes.tag),
            contentScale = ContentScale.Fit,
        )
        Spacer(modifier = Modifier.height(AppSpacing.tiny))
        // The 46dp minimum height reserves room for the name, price row and sales line, so text
        // blocks on neighbouring cards start and end at the same height.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = categoryHeight),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // With one line and an ellipsis, a long name is cut off instead of wrapping and
            // pushing the price row down.
            Text(
                text = product.name,
                modifier = Modifier.fillMaxWidth(),
                color = TextDark,
                fontWeight = FontWeight.Medium,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = AppTypography.hint,
            )
            Spacer(modifier = Modifier.height(AppSpacing.hairline))
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = actionSize),
                horizontalArrangement = Arrangement.spacedBy(AppSpacing.small),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f, fill = false) lets the price take only the width it needs. It is
                // capped at the space left after the 18dp button and the spacing, so a long price
                // is clipped rather than pushing the button off the card.
                Text(
                    text = "¥$estimateYuan",
                    modifier = Modifier.weight(1f, fill = false),
                    color = GoldBarPriceRed,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Clip,
                    maxLines = 1,
                    style = AppTypography.body,
                )
                // clip comes before background, so the gold fill is round. alpha comes before
                // both, so cartDisabled dims the fill and icon to 35% but leaves the button
                // clickable. Only adding turns clicks off, so onAddToCart cannot fire again until
                // adding goes back to false.
                Box(
                    modifier = Modifier
                        .size(actionSize)
                        .clip(AppShapes.circle)
                        .alpha(if (cartDisabled) 0.35f else 1f)
                        .background(Gold)
                        .clickable(enabled = !adding, onClick = onAddToCart),
                    contentAlignment = Alignment.Center,
                ) {
                    // While adding, an 11dp white spinner replaces the 10dp plus icon inside the
                    // same 18dp circle, so the layout does not shift.
                    if (adding) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(11.dp),
                            color = Color.White,
                            strokeWidth = AppBorders.progressThin,
                        )
                    } else {
                        Image(
                            painter = painterResource(Res.drawable.figma_tab_plus_vector),
                            contentDescription = "加入购物车",
                            modifier = Modifier.size(10.dp),
                        )
                    }
                }
            }
            Spacer(modifier = Modifier.height(AppSpacing.hairline))
            // The label is built by string concatenation, so sales appears in its toString form.
            Text(
                text = "销量 " + product.sales,
                color = TextHint,
                maxLines = 1,
                style = AppTypography.assistLabel,
            )
        }
    }
}
