/*
 * Renders one product as a tappable card for the home feed, drawing everything from a single
 * HomeProduct. The product's pricing mode decides two things together: whether a weight tag
 * appears beside the price and which caption fills the lower-left line. Taps go two ways: the
 * whole card calls onClick, while the merchant row, shown only when the product has a merchant and
 * showMerchant is true, reports that merchant's id through onMerchantClick. File-level color
 * values are read once from AppColors so the card's text colors stay in step with the theme.
 */
package com.garderex.userapp.feature.home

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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.Image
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
import org.jetbrains.compose.resources.painterResource
import coil3.compose.AsyncImage
import com.garderex.userapp.core.image.rememberCachedUrlImage
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.domain.model.HomeProduct
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.shop_go

private val ProductPriceOrange = Color(0xFFF04834)
private val TextDark = AppColors.textPrimary
private val TextHint = AppColors.textHint
private val SalesBrown = AppColors.textGold

// Product card: image, name, price, labor-cost/sales line and an optional merchant row.
@Composable
fun HomeProductCard(
    product: HomeProduct,
    onClick: () -> Unit,
    onMerchantClick: (Long) -> Unit,
    showMerchant: Boolean = true,
) {
    // Modifier order matters here: clip comes before background and clickable, so the fill and the
    // touch feedback both stay inside the card's rounded shape.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(AppShapes.card)
            .background(AppColors.surface)
            .clickable(onClick = onClick),
    ) {
        // The image gets a fixed 180dp height and Crop scaling, so every card has the same image
        // area whatever the source aspect ratio. Clipping to cardTop rounds only the upper corners
        // to match the card.
        AsyncImage(
            model = rememberCachedUrlImage(product.imageUrl),
            contentDescription = null,
            modifier = Modifier.fillMaxWidth().height(180.dp).clip(AppShapes.cardTop),
            contentScale = ContentScale.Crop,
        )
        Column(modifier = Modifier.padding(horizontal = AppSpacing.small, vertical = AppSpacing.medium)) {
            Text(
                text = product.name,
                color = TextDark,
                fontWeight = FontWeight.Bold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                lineHeight = AppTypography.body.lineHeight,
                style = AppTypography.body,
            )
            Spacer(Modifier.height(AppSpacing.small))
            // SpaceBetween puts the price at the left edge and, when present, the weight tag at
            // the right edge.
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Text(text = "¥${product.startPriceYuan}", color = ProductPriceOrange, fontWeight = FontWeight.Bold, maxLines = 1, style = AppTypography.pageTitle)
                // The weight tag appears only for pricing modes that are not fixed.
                if (!product.pricingMode.isFixed) {
                    // Padding is applied after background, so the tinted area includes the padding
                    // and the text sits inset inside the tag.
                    Text(text = "${formatWeight(product.weightGrams)}g", modifier = Modifier.clip(AppShapes.tag).background(Color(0xFFFFF9E8)).padding(horizontal = AppSpacing.tiny, vertical = AppSpacing.micro), color = SalesBrown, fontWeight = FontWeight.Bold, style = AppTypography.assistLabel)
                }
            }
            Spacer(Modifier.height(AppSpacing.small))
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                // Same isFixed check as the weight tag above: a fixed-price product shows a flat
                // label, any other mode shows the per-gram labor cost.
                Text(
                    text = if (product.pricingMode.isFixed) "一口价" else "工费：¥${product.laborCostPerGramYuan}/g",
                    color = TextHint,
                    style = AppTypography.assistLabel,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(text = "已售 ${product.sales}", color = TextHint, style = AppTypography.assistLabel, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }

            // The merchant row is drawn only when merchant is non-null and showMerchant is true;
            // if either fails, the card ends after the sales line.
            product.merchant?.takeIf { showMerchant }?.let { merchant ->
                Spacer(Modifier.height(AppSpacing.small))
                // This row has its own click handler nested inside the clickable card, so a tap on
                // the row sends the merchant id instead of triggering the card's onClick.
                Row(
                    modifier = Modifier.fillMaxWidth().heightIn(min = 24.dp)
                        .noRippleClickable { onMerchantClick(merchant.merchantId) },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // isNotBlank also treats a whitespace-only URL as missing, so that case falls
                    // through to the initial badge.
                    if (merchant.logoUrl.isNotBlank()) {
                        AsyncImage(
                            model = rememberCachedUrlImage(merchant.logoUrl),
                            contentDescription = merchant.name,
                            modifier = Modifier.size(20.dp).clip(AppShapes.circle),
                            contentScale = ContentScale.Crop,
                        )
                    } else {
                        // No logo: show the first character of the merchant name instead
                        Box(
                            modifier = Modifier.size(20.dp).clip(AppShapes.circle).background(Color(0xFFFFF4D1)),
                            contentAlignment = Alignment.Center,
                        ) {
                            // take(1) on an empty name yields an empty string, which leaves the
                            // badge as a plain tinted circle.
                            Text(text = merchant.name.take(1), color = SalesBrown, fontWeight = FontWeight.Bold, style = AppTypography.assistLabel)
                        }
                    }
                    Spacer(Modifier.width(AppSpacing.tiny))
                    // weight(1f) gives the name all width left after the logo and arrow icon, so a
                    // long name is ellipsized while the icon stays at the right edge.
                    Text(text = merchant.name, color = TextDark, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f), style = AppTypography.hint)
                    Image(
                        painter = painterResource(Res.drawable.shop_go),
                        contentDescription = "进入${merchant.name}",
                        modifier = Modifier.size(16.dp),
                    )
                }
            }
        }
    }
}
