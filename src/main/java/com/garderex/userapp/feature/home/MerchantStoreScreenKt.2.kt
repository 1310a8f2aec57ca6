/*
 * Renders one product tile for a merchant store grid from a HomeProduct: a cropped image on top,
 * then a text column with the name, a price row and a pricing/sales row. The product's pricing
 * mode drives both rows. A non-fixed mode with a positive weight adds a weight tag beside the
 * price, and the second row switches between a fixed-price label and a per-gram labor cost. Blank
 * price strings fall back to "--", so the yen sign never appears alone. The card holds no state,
 * and taps go straight to the caller's onClick.
 */
package com.garderex.userapp.feature.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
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
import coil3.compose.AsyncImage
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.domain.model.HomeProduct

// Merchant product card: its image, name, prices, weight tag and sales line.
@Composable
private fun MerchantProductCard(
    product: HomeProduct,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Clipping comes before background and clickable so the fill and the touch ripple both follow
    // the card shape rather than a plain rectangle.
    Column(
        modifier = modifier
            .clip(AppShapes.card)
            .background(AppColors.surface)
            .clickable(onClick = onClick),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The image fills the width at a 122:120 ratio, so a 122 dp wide card gets a 120 dp tall
        // image. Crop fills that box, and clipping to the top shape keeps its corners in line with
        // the card.
        AsyncImage(
            model = product.imageUrl,
            contentDescription = product.name,
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(ratio = 122f / 120f)
                .clip(AppShapes.cardTop),
            contentScale = ContentScale.Crop,
        )

        // The gaps between the name and the two rows come from spacedBy, so the children carry no
        // vertical padding of their own.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    horizontal = AppSpacing.small,
                    vertical = AppSpacing.medium,
                ),
            verticalArrangement = Arrangement.spacedBy(AppSpacing.small),
            horizontalAlignment = Alignment.Start,
        ) {
            // Long names stop at two lines with an ellipsis, which keeps card heights bounded.
            Text(
                text = product.name,
                style = AppTypography.body,
                color = AppColors.textPrimary,
                fontWeight = FontWeight.Bold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )

            // Start price, followed by a weight tag for weight-priced products.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives the price only the width left over, so a long price ellipsizes
                // instead of pushing the tag out. A blank startPriceYuan shows as "¥--".
                Text(
                    text = "¥${product.startPriceYuan.ifBlank { "--" }}",
                    modifier = Modifier.weight(1f),
                    style = AppTypography.inlineAmount,
                    color = AppColors.price,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Both checks must hold. A fixed-price product never gets a tag, and a weight of
                // zero or less is skipped even for weight pricing, so no "0g" tag appears.
                if (!product.pricingMode.isFixed() && product.weightGrams > 0.0) {
                    Spacer(modifier = Modifier.width(AppSpacing.tiny))
                    // The tag's text is the formatted weight with a "g" suffix, on the
                    // StoreContactBackground fill defined at the end of this file.
                    Text(
                        text = "${formatMerchantWeight(product.weightGrams)}g",
                        modifier = Modifier
                            .clip(AppShapes.tag)
                            .background(StoreContactBackground)
                            .padding(horizontal = AppSpacing.compact, vertical = AppSpacing.micro),
                        style = AppTypography.assistLabel,
                        color = AppColors.textGold,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // This uses the same mode test as the tag row. In the per-gram case a blank
                // laborCostPerGramYuan becomes "--", giving "工费：¥--/克".
                Text(
                    text = if (product.pricingMode.isFixed()) {
                        "一口价"
                    } else {
                        "工费：¥${product.laborCostPerGramYuan.ifBlank { "--" }}/克"
                    },
                    modifier = Modifier.weight(1f),
                    style = AppTypography.assistLabel,
                    color = AppColors.textSecondary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(modifier = Modifier.width(AppSpacing.tiny))
                // This text has no weight modifier, so the sales count keeps its full width and
                // the label to its left is the one that truncates.
                Text(
                    text = "已售 ${formatMerchantSales(product.sales)}",
                    style = AppTypography.assistLabel,
                    color = AppColors.textHint,
                    maxLines = 1,
                )
            }
        }
    }
}

/**
 * This private top-level colour is visible only within this file.
 */
private val StoreContactBackground = Color(0xFFFFF8E1)
