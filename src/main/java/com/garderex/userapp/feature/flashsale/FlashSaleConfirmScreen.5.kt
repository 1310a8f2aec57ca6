/*
 * Renders the shipping-address block of a flash-sale order confirmation screen in Compose, reading
 * only fields of FlashSaleConfirmState and reporting taps through a single callback. It picks
 * between a filled address card and a selection prompt based on whether the address name is blank.
 * In both cases it adds a trailing arrow and closes with a full-width decorative strip. A small
 * helper turns an express fee Double into display text without a trailing ".0".
 */
package com.garderex.userapp.feature.flashsale

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import org.jetbrains.compose.resources.painterResource
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.address_line
import userapp.shared.generated.resources.row_arrow

/**
 * File-level colors: the dark text and red are fixed here, while the gray and hint tones are taken
 * from AppColors.
 */
private val PriceRed = Color(0xFFFC5445)
private val TextDark = Color(0xFF282828)
private val TextGray = AppColors.textSecondary
private val TextHint = AppColors.textHint

/**
 * Whole numbers drop the decimal part, so 8.0 becomes "8" while 8.5 stays "8.5"; only values with
 * no fractional part take the Int path.
 */
private fun formatExpressFee(value: Double): String {
    return if (value % 1.0 == 0.0) value.toInt().toString() else value.toString()
}

@Composable
private fun AddressSection(
    state: FlashSaleConfirmState,
    onOpenAddress: () -> Unit,
) {
    // The whole column, decorative strip included, is the tap target, so a tap anywhere in the
    // section calls onOpenAddress.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onOpenAddress),
    ) {
        // heightIn(min = 92.dp) keeps this row at least 92dp tall in both branches, so the shorter
        // prompt layout takes the same minimum space as a filled address.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 92.dp)
                .padding(AppSpacing.large),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A non-blank name is the only test for showing a chosen address; phone and address
            // text are shown as they are, even if empty.
            if (state.addressName.isNotBlank()) {
                // weight(1f) gives the text column all width left over after the arrow, keeping
                // the arrow at the right edge.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = "收货地址",
                        color = TextDark,
                        style = AppTypography.sectionTitle,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Spacer(modifier = Modifier.height(AppSpacing.small))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            text = state.addressName,
                            color = TextDark,
                            style = AppTypography.body,
                            fontWeight = FontWeight.Medium,
                        )
                        Spacer(modifier = Modifier.width(AppSpacing.medium))
                        Text(
                            text = state.addressPhone,
                            color = TextGray,
                            style = AppTypography.body,
                        )
                    }
                    Spacer(modifier = Modifier.height(AppSpacing.compact))
                    Row(verticalAlignment = Alignment.Top) {
                        // The red "[默认]" ("default") tag appears only for the default address and
                        // pushes the address text to the right.
                        if (state.addressIsDefault) {
                            Text(
                                text = "[默认]",
                                color = PriceRed,
                                style = AppTypography.hint,
                            )
                            Spacer(modifier = Modifier.width(AppSpacing.compact))
                        }
                        // weight(1f) keeps the address within the width left beside the tag; it
                        // wraps to at most two lines and ends with an ellipsis beyond that.
                        Text(
                            text = state.addressText,
                            color = TextGray,
                            style = AppTypography.hint,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.weight(1f),
                        )
                    }
                }
            } else {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = "收货地址",
                        color = TextDark,
                        style = AppTypography.sectionTitle,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Spacer(modifier = Modifier.height(AppSpacing.small))
                    // The prompt ("please select a shipping address") uses the hint color so it
                    // reads as a placeholder rather than data.
                    Text(
                        text = "请选择收货地址",
                        color = TextHint,
                        style = AppTypography.body,
                    )
                }
            }
            // The arrow is decorative, so contentDescription is null, and it is drawn in both
            // branches.
            Image(
                painter = painterResource(Res.drawable.row_arrow),
                contentDescription = null,
                modifier = Modifier.size(18.dp),
            )
        }
        // FillBounds stretches the strip image to the full width at 3dp tall, ignoring its own
        // aspect ratio.
        Image(
            painter = painterResource(Res.drawable.address_line),
            contentDescription = null,
            modifier = Modifier
                .fillMaxWidth()
                .height(3.dp),
            contentScale = ContentScale.FillBounds,
        )
    }
}
