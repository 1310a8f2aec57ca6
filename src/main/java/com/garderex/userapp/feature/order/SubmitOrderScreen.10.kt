/*
 * Draws two label-and-value rows for the order submission form: a tappable coupon row and a
 * shipping fee row. Each row puts a fixed label on the left and its value on the right through
 * SpaceBetween. Top padding spaces each row from the one above it. The value text sets its own
 * style: the coupon row checks for the placeholder, and the fee row checks the leading character
 * of the final label. Colors come from private aliases at the end of the file.
 */
package com.garderex.userapp.feature.order

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.core.util.formatFixed
import org.jetbrains.compose.resources.painterResource
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.figma_order_chevron_right_vector

@Composable
private fun CouponRow(title: String, onClick: () -> Unit) {
    // "请选择" is the placeholder shown while no coupon is chosen.
    val isPlaceholder = title == "请选择"
    Row(modifier = noRippleClickable(Modifier.fillMaxWidth(), onClick).padding(top = AppSpacing.large),
        horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        Text(
            "优惠券",
            color = TextDark,
            lineHeight = AppTypography.body.lineHeight,
            style = AppTypography.body,
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                title,
                color = if (isPlaceholder) TextWeak else GoldText,
                fontWeight = if (isPlaceholder) FontWeight.Normal else FontWeight.Bold,
                style = AppTypography.sectionTitle,
            )
            // The chevron appears only while no coupon is chosen, so a chosen title has no arrow
            // after it.
            if (isPlaceholder) {
                Spacer(Modifier.width(AppSpacing.tiny))
                Image(painterResource(Res.drawable.figma_order_chevron_right_vector), null, Modifier.size(16.dp))
            }
        }
    }
}

@Composable
private fun FreightRow(mallType: Int, freightFee: String, bbMallShippingText: String) {
    // Mall type 0 derives the label from the fee; other types use the given shipping text.
    val fzLbl: String = if (mallType == 0) {
        // Text that does not parse gives null, which falls through to the free-shipping label, as
        // a zero or negative fee does.
        val finalV = freightFee.toDoubleOrNull()
        val finalValueLbl = when {
            // For a fee of "8.5", the label is "+ ¥ " followed by 8.5 formatted with two decimals.
            finalV != null && finalV > 0 -> "+ " + ("¥ " + finalV.formatFixed(2))
            else -> "免运费"
        }
        finalValueLbl
    } else {
        bbMallShippingText
    }
    Row(modifier = Modifier.fillMaxWidth().padding(top = AppSpacing.large),
        horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        Text(
            "快递费用",
            color = TextDark,
            lineHeight = AppTypography.body.lineHeight,
            style = AppTypography.body,
        )
        Text(
            fzLbl,
            color = if (fzLbl.startsWith("+")) PriceRed else TextDark,
            fontWeight = FontWeight.SemiBold,
            style = AppTypography.body,
        )
    }
}

/**
 * The theme colors are aliased here under the names the rows use.
 */
private val GoldText = AppColors.textGold
private val TextDark = AppColors.textPrimary
private val PriceRed = AppColors.price
private val TextWeak = AppColors.textHint
