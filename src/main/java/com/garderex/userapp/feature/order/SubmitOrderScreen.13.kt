/*
 * Lays out one order item on the order submission screen: a square thumbnail on the left and a
 * two-line text block that fills the remaining width. The isIntegral flag switches the whole block
 * between two styles. When it is true, the name may wrap to two lines, the typography line height
 * and letter spacing apply, and the price is a dark bold amount followed by a fixed unit label.
 * When it is false, the name stays on one line, the style defaults apply, and the price is shown
 * in red.
 */
package com.garderex.userapp.feature.order

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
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
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography

/**
 * File-level aliases that name theme colours by their role, so a change in AppColors restyles
 * every row here.
 */
private val PriceRed = AppColors.price
private val TextDark = AppColors.textPrimary
private val TextGray = AppColors.textSecondary
private val TextWeak = AppColors.textHint

/**
 * Product row that shows an image, name, spec, price and quantity of an item.
 */
@Composable
private fun ProductRow(
    modifier: Modifier = Modifier,
    image: String,
    name: String,
    spec: String,
    price: String,
    qty: Int,
    isIntegral: Boolean,
) {
    // The 76.dp minimum height matches the thumbnail size, so a short text block never makes the
    // row shorter than its image.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 76.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // A null contentDescription makes accessibility services skip the image. The light grey
        // background shows while the image loads or when it fails, and Crop fills the square
        // without distorting it.
        AsyncImage(
            model = image,
            contentDescription = null,
            modifier = Modifier
                .size(76.dp)
                .clip(AppShapes.image)
                .background(Color(0xFFF4F4F4)),
            contentScale = ContentScale.Crop,
        )
        Spacer(Modifier.width(AppSpacing.medium))
        // weight(1f) gives this column all the width left after the image and the spacer.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                // weight(1f) makes the name measure after the price beside it, so the price keeps
                // its full width and a long name is ellipsized instead. Where TextUnit.Unspecified
                // is passed, Text falls back to the style's own value.
                Text(
                    name,
                    style = AppTypography.body,
                    color = TextDark,
                    fontWeight = FontWeight.Medium,
                    lineHeight = if (isIntegral) AppTypography.body.lineHeight else TextUnit.Unspecified,
                    letterSpacing = if (isIntegral) AppTypography.letterSpacing else TextUnit.Unspecified,
                    maxLines = if (isIntegral) 2 else 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                Spacer(Modifier.width(AppSpacing.small))
                // Integral items show the amount with a fixed unit label beside it. Other items
                // show only the price string, in PriceRed.
                if (isIntegral) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            price,
                            style = AppTypography.inlineAmount,
                            color = TextDark,
                            fontWeight = FontWeight.Bold,
                            letterSpacing = AppTypography.letterSpacing,
                        )
                        Spacer(Modifier.width(AppSpacing.tiny))
                        Text(
                            "贝币",
                            style = AppTypography.hint,
                            color = TextGray,
                            fontWeight = FontWeight.Medium,
                            letterSpacing = AppTypography.letterSpacing,
                        )
                    }
                } else {
                    Text(
                        price,
                        style = AppTypography.body,
                        color = PriceRed,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
            Spacer(Modifier.height(AppSpacing.compact))
            // Second line: SpaceBetween puts the spec at the left edge and the quantity at the
            // right edge.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                // The spec has no line limit, so it can wrap over several lines.
                Text(
                    spec,
                    style = AppTypography.hint,
                    color = TextGray,
                    lineHeight = if (isIntegral) AppTypography.hint.lineHeight else TextUnit.Unspecified,
                    letterSpacing = if (isIntegral) AppTypography.letterSpacing else TextUnit.Unspecified,
                )
                // The quantity is shown exactly as passed, so qty 3 renders as "x 3", and zero or
                // a negative value is printed unchanged.
                Text(
                    "x $qty",
                    style = AppTypography.hint,
                    color = TextWeak,
                    lineHeight = if (isIntegral) AppTypography.hint.lineHeight else TextUnit.Unspecified,
                    letterSpacing = if (isIntegral) AppTypography.letterSpacing else TextUnit.Unspecified,
                )
            }
        }
    }
}
