/*
 * Draws one goods line of the flash-sale order confirmation from a FlashSaleOrderDetail: a
 * thumbnail on the left and a text column on the right. The column shows the name with the
 * quantity, then one line per SKU attribute from parseFlashSaleSku, then the price from
 * formatMoney. The file-private colours keep every line in the same text and price tints.
 */
package com.garderex.userapp.feature.flashsale

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.domain.model.FlashSaleOrderDetail

/**
 * Two fixed colours plus two theme colours stored under local names, used only by GoodsRow below.
 */
private val PriceRed = Color(0xFFFC5445)
private val TextDark = Color(0xFF282828)
private val TextGray = AppColors.textSecondary
private val TextHint = AppColors.textHint

// One goods line of the confirm list: image, name with quantity, SKU attributes and price.
@Composable
private fun GoodsRow(detail: FlashSaleOrderDetail) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = AppSpacing.small),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // The label falls back to the store name when the product name is blank, the same fallback
        // the title uses, so screen readers hear what is shown. Fit keeps the whole image inside
        // the 70dp square, and the muted background fills any gap.
        AsyncImage(
            model = detail.image,
            contentDescription = detail.productName.ifBlank { detail.storeName },
            modifier = Modifier
                .size(70.dp)
                .clip(AppShapes.card)
                .background(AppColors.surfaceMuted),
            contentScale = ContentScale.Fit,
        )

        Spacer(Modifier.width(AppSpacing.small))

        // weight(1f) gives the column all the width left after the image and spacer. The 80dp
        // minimum keeps a line at least that tall when there are no SKU attributes.
        Column(
            modifier = Modifier
                .weight(1f)
                .heightIn(min = 80.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // The weighted name takes the leftover width and is cut to one ellipsised line, so
                // the quantity (for example "x2" for cartNum 2) always stays visible at the right.
                Text(
                    text = detail.productName.ifBlank { detail.storeName },
                    modifier = Modifier.weight(1f),
                    color = TextDark,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = AppTypography.body,
                )
                Text(
                    text = "x${detail.cartNum}",
                    color = TextGray,
                    style = AppTypography.hint,
                )
            }

            // Each pair becomes its own one-line "key:value" text. When parsing yields no pairs,
            // the price follows the name directly.
            parseFlashSaleSku(detail.sku).forEach { (key, value) ->
                Text(
                    text = "$key:$value",
                    color = TextHint,
                    maxLines = 1,
                    style = AppTypography.hint,
                )
            }

            Spacer(Modifier.height(AppSpacing.small))
            // The price is shown as ¥ followed by formatMoney's output.
            Text(
                text = "¥${formatMoney(detail.price)}",
                color = PriceRed,
                style = AppTypography.inlineAmount,
            )
        }
    }
}
