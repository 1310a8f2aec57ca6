/*
 * Two file-private composables for the group-buy detail page: a small icon drawn on a canvas, and
 * a card with a bold "产品详情" (product details) title above the product's HTML content. Only code in
 * this same file can place them.
 */
package com.garderex.userapp.feature.groupbuy

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.core.util.HtmlContent
import com.garderex.userapp.domain.model.GroupBuyProductDetail

// Small guarantee icon: an outlined cuff with a thumbs-up hand, drawn on a canvas.
@Composable
private fun GroupGuaranteeIcon() {
    // Every coordinate below is a fraction of the canvas size, so the drawing scales with the 20dp
    // box.
    Canvas(modifier = Modifier.size(20.dp)) {
        // The stroke width is converted to pixels once so the rectangle and the hand share one
        // line weight; at density 2 this is 2.7px.
        val stroke = 1.35.dp.toPx()
        val color = Color(0xFF434343)
        // The cuff spans 8% to 31% of the width and 48% to 87% of the height. The hand path starts
        // at x = 31%, so it meets the cuff's right edge.
        drawRoundRect(
            color = color,
            topLeft = Offset(size.width * .08f, size.height * .48f),
            size = Size(size.width * .23f, size.height * .39f),
            cornerRadius = CornerRadius(size.width * .04f),
            style = Stroke(width = stroke, cap = StrokeCap.Round, join = StrokeJoin.Round),
        )
        // The outline runs from the cuff's lower right along the palm and up the fingers. It then
        // goes back across their tops at 32% height, over the thumb tip near 5%, and down to (32%,
        // 48%). It is left open because it is only stroked.
        val hand = Path().apply {
            moveTo(size.width * .31f, size.height * .78f)
            lineTo(size.width * .47f, size.height * .78f)
            cubicTo(size.width * .58f, size.height * .82f, size.width * .75f, size.height * .82f, size.width * .80f, size.height * .70f)
            lineTo(size.width * .91f, size.height * .46f)
            cubicTo(size.width * .94f, size.height * .38f, size.width * .88f, size.height * .32f, size.width * .80f, size.height * .32f)
            lineTo(size.width * .59f, size.height * .32f)
            lineTo(size.width * .62f, size.height * .15f)
            cubicTo(size.width * .64f, size.height * .05f, size.width * .49f, size.height * .04f, size.width * .45f, size.height * .15f)
            lineTo(size.width * .32f, size.height * .48f)
        }
        // Round caps and joins soften the open ends and corners to match the cuff's style.
        drawPath(hand, color, style = Stroke(width = stroke, cap = StrokeCap.Round, join = StrokeJoin.Round))
    }
}

@Composable
private fun GroupProductDescription(detail: GroupBuyProductDetail) {
    // The card is clipped before the background so the surface color takes the card shape. Padding
    // comes last, which insets the content while the background still fills the card.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(AppShapes.card)
            .background(AppColors.surface)
            .padding(horizontal = AppSpacing.small),
    ) {
        // The 44dp minimum gives the title row a fixed floor but lets it grow for larger text.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 44.dp),
            contentAlignment = Alignment.CenterStart,
        ) {
            Text(
                text = "产品详情",
                style = AppTypography.sectionTitle,
                fontWeight = FontWeight.Bold,
                color = groupText,
            )
        }
        // ifBlank shows "暂无商品详情" (no product details) when the content is empty or whitespace
        // only, so the title never sits above an empty body.
        HtmlContent(
            html = detail.product.content.ifBlank { "暂无商品详情" },
            color = groupText,
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = AppSpacing.small),
        )
    }
}
