/*
 * Draws the submit-order screen's decorative address ribbon and lays out its list of products.
 * AddressRibbon paints repeating blue and red stripe pairs on a 3dp-high canvas, with stripe width
 * and spacing chosen by isBeiMall. SubmitOrderProductList stacks one ProductRow per product with
 * medium spacing and gives each row a test tag built from its index. The two composables share no
 * state.
 */
package com.garderex.userapp.feature.order

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.theme.AppSpacing
import kotlin.math.min

@Composable
private fun AddressRibbon(isBeiMall: Boolean) {
    Canvas(
        modifier =
            Modifier
                .fillMaxWidth()
                .height(3.dp)
                .testTag("submit_order_address_ribbon"),
    ) {
        // Alternating blue and red stripes across the full width
        val topStripeWidth = if (isBeiMall) 31.5.dp.toPx() else 28.5.dp.toPx()
        // Either way, one blue-gap-red-gap cycle spans 93dp: 28.5+18+28.5+18, or 31.5+12+31.5+18
        // when isBeiMall. Only the stripe width and the first gap change.
        val topStripeGap = if (isBeiMall) 12.dp.toPx() else 18.dp.toPx()
        val bottomStripeWidth = topStripeWidth
        val bottomStripeGap = 18.dp.toPx()
        var x = 0f
        while (x < size.width) {
            val topWidth = min(topStripeWidth, size.width - x)
            if (topWidth > 0f) {
                drawRect(
                    color = Color(0xFF2F80ED),
                    topLeft = Offset(x, 0f),
                    size = androidx.compose.ui.geometry.Size(topWidth, size.height),
                )
            }
            // The red stripe is placed using the full blue width, not the clipped one, so it stays
            // on the repeating grid.
            val bottomX = x + topStripeWidth + topStripeGap
            // min trims a stripe at the right edge. A negative remainder means the red stripe
            // would start past the edge, so its drawRect is skipped.
            val bottomWidth = min(bottomStripeWidth, size.width - bottomX)
            if (bottomWidth > 0f) {
                drawRect(
                    color = Color(0xFFEB5757),
                    topLeft = Offset(bottomX, 0f),
                    size = androidx.compose.ui.geometry.Size(bottomWidth, size.height),
                )
            }
            // Each pass advances one whole 93dp cycle, so the loop always ends.
            x = bottomX + bottomStripeWidth + bottomStripeGap
        }
    }
}

@Composable
fun SubmitOrderProductList(
    products: List<SubmitOrderProductUi>,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.medium),
    ) {
        // ProductRow gets its arguments by position, so they must keep ProductRow's parameter
        // order.
        products.forEachIndexed { index, product ->
            ProductRow(
                Modifier.testTag("submit_order_product_$index"),
                product.image,
                product.name,
                product.spec,
                product.price,
                product.quantity,
                product.isIntegral,
            )
        }
    }
}
