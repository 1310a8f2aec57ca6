/*
 * Renders one product as a tappable search-result card. It stacks the image, then the name, then a
 * price row with an optional weight tag, then a row with a pricing label and the sales count.
 * Calling product.pricingMode.isFixed() twice picks between two layouts. Fixed-price items get no
 * weight tag and the "一口价" label. All other items get a weight tag and a per-gram labor cost.
 * Money, weight and sales text all come from the formatSearchResult helpers in the product
 * feature, so the number formats are set there.
 */
package com.garderex.userapp.feature.article

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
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
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.domain.model.Product
import com.garderex.userapp.feature.product.formatSearchResultMoney
import com.garderex.userapp.feature.product.formatSearchResultSales
import com.garderex.userapp.feature.product.formatSearchResultWeight

/**
 * These file-level aliases hold the theme text colors, so each Text call names its role instead of
 * its AppColors field.
 */
private val GoldText = AppColors.textGold
private val PrimaryText = AppColors.textPrimary
private val SecondaryText = AppColors.textSecondary
private val HintText = AppColors.textHint
private val PriceRed = AppColors.price

/**
 * The 292dp minimum height is the 180dp image plus the 112dp minimum of the text column. Cards in
 * a grid therefore keep at least the same height even when the name fits on one line. A tap
 * anywhere on the card calls onClick.
 */
@Composable
private fun SearchProductCard(
    product: Product,
    onClick: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 292.dp)
            .clip(AppShapes.card)
            .background(AppColors.surface)
            .noRippleClickable(onClick),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // takeUnless turns a blank imageUrl into a null model, so AsyncImage is never given an
        // empty or whitespace URL. The 180dp box keeps its surfaceDisabled background behind the
        // image.
        AsyncImage(
            model = product.imageUrl.takeUnless { it.isBlank() },
            contentDescription = product.name,
            modifier = Modifier
                .fillMaxWidth()
                .height(180.dp)
                .background(AppColors.surfaceDisabled),
            contentScale = ContentScale.Crop
        )
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 112.dp)
                .padding(AppSpacing.medium),
            verticalArrangement = Arrangement.spacedBy(AppSpacing.small),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = product.name,
                style = AppTypography.body,
                color = PrimaryText,
                fontWeight = FontWeight.Bold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // weight(1f) gives the price all the width the weight tag does not use, which
                // pushes the tag to the row's right end. maxLines = 1 keeps long amounts from
                // wrapping.
                Text(
                    text = "¥${formatSearchResultMoney(product.priceFen)}",
                    modifier = Modifier.weight(1f),
                    style = AppTypography.inlineAmount,
                    color = PriceRed,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1
                )
                // Fixed-price items carry no weight tag.
                val weightLabel = if (product.pricingMode.isFixed()) {
                    ""
                } else {
                    // For items that are not fixed-price, the helper builds the tag text from
                    // weightText and weightGrams.
                    formatSearchResultWeight(product.weightText, product.weightGrams)
                }
                // An empty label, whether from a fixed-price item or an empty helper result, skips
                // the tag entirely. The price then spans the full row.
                if (weightLabel.isNotEmpty()) {
                    Text(
                        text = weightLabel,
                        modifier = Modifier
                            .heightIn(min = 17.dp)
                            .clip(AppShapes.tag)
                            .background(Color(0xFFFFF9E8))
                            .padding(horizontal = AppSpacing.compact),
                        style = AppTypography.assistLabel,
                        color = GoldText,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.Start
            ) {
                // This label follows the same isFixed() check as the weight tag, so a fixed-price
                // card shows neither a weight nor a labor cost. Other cards format
                // laborCostPerGram with the same money helper used for the price.
                Text(
                    text = if (product.pricingMode.isFixed()) {
                        "一口价"
                    } else {
                        "工费: ￥${formatSearchResultMoney(product.laborCostPerGram)}/克"
                    },
                    style = AppTypography.assistLabel,
                    color = SecondaryText,
                    maxLines = 1
                )
                // The weighted Spacer takes the leftover width, which keeps the sales count
                // against the right edge whatever the label's length.
                Spacer(modifier = Modifier.weight(1f))
                Text(
                    text = "已售 ${formatSearchResultSales(product.sales)}",
                    style = AppTypography.assistLabel,
                    color = HintText,
                    maxLines = 1
                )
            }
        }
    }
}
