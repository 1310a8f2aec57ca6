/*
 * Renders a card that summarizes a group-buy product for one chosen spec option. The card shows a
 * price line, a fee line, an in-stock tag with the store name, and the weight. Data flows one way,
 * from the detail, the option and a preformatted total into Text elements, and nothing is stored
 * or changed. Blank option fields are swapped for fallback text, so the labels never show an empty
 * amount.
 */
package com.garderex.userapp.feature.groupbuy

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.domain.model.GroupBuyProductDetail
import com.garderex.userapp.domain.model.GroupBuySpecOption

/**
 * The total is placed verbatim after the yuan sign, so the caller must format it. For example,
 * "128.00" shows as "￥128.00" followed by the small "起" suffix.
 */
@Composable
private fun GroupProductSummary(
    detail: GroupBuyProductDetail,
    option: GroupBuySpecOption,
    total: String,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(AppShapes.card)
            .background(AppColors.surface)
            .padding(AppSpacing.small),
        verticalArrangement = Arrangement.Top,
    ) {
        // Bottom alignment, together with the suffix's bottom padding, keeps the small "起" sitting
        // low beside the larger price.
        Row(verticalAlignment = Alignment.Bottom) {
            Text(
                text = "￥$total",
                color = groupRed,
                fontWeight = FontWeight.Bold,
                style = AppTypography.keyData,
            )
            Spacer(modifier = Modifier.width(AppSpacing.micro))
            Text(
                text = "起",
                color = groupRed,
                modifier = Modifier.padding(bottom = AppSpacing.micro),
                style = AppTypography.assistLabel,
            )
        }
        // Both fees share one Text line, labor per gram and the extra fee per piece, separated by
        // two spaces. A blank laborCost with an additionalFee of "5" yields "工费￥0.00/g  附加费￥5/件".
        Text(
            text =
                buildString {
                    append("工费￥")
                    append(option.laborCost.ifBlank { "0.00" })
                    append("/g  ")
                    append("附加费￥")
                    append(option.additionalFee.ifBlank { "0.00" })
                    append("/件")
                },
            color = AppColors.textSecondary,
            style = AppTypography.hint,
        )
        Spacer(modifier = Modifier.height(AppSpacing.small))
        Row(
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The fixed 32dp width with only a minimum height lets the tag grow taller under
            // larger fonts but never wider, and the Box centers the label.
            Box(
                modifier =
                    Modifier
                        .width(32.dp)
                        .heightIn(min = 20.dp)
                        .clip(AppShapes.tag)
                        .background(Color(0xFFF52929)),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = "现货",
                    color = Color.White,
                    style = AppTypography.hint,
                )
            }
            Spacer(modifier = Modifier.width(AppSpacing.small))
            // A single line with an ellipsis stops a long store name from wrapping and making the
            // row taller.
            Text(
                text = detail.product.storeName,
                color = groupText,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = AppTypography.pageTitle,
            )
        }
        Spacer(modifier = Modifier.height(AppSpacing.tiny))
        // A blank weight becomes "--", so the line reads "重量：--克" with the unit still appended.
        Text(
            text = "重量：${option.weight.ifBlank { "--" }}克",
            color = AppColors.textSecondary,
            style = AppTypography.hint,
        )
    }
}
