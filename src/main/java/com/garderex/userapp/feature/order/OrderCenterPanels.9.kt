/*
 * Renders one factory order as a card with three rows: the order number and status, then the
 * product image, name, summary and quantity, then the order time. All display text comes from
 * package-level formatter helpers, evaluated on each composition from the order's fields. The
 * click lambda is remembered and keyed on the order and both callbacks, so it is rebuilt only when
 * one of them changes. Colors are file-level aliases of theme colors, plus one fixed light grey
 * used behind the product image.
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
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
import com.garderex.userapp.domain.model.FactoryCenterOrder

// Card presenting one factory order in the order center; tapping it runs the order's click action.
@Composable
private fun FactoryCenterCard(
    order: FactoryCenterOrder,
    onOpenDetail: (Long) -> Unit,
    onConfirm: (Long) -> Unit
) {
    val statusText = factoryOrderStatusText(order.status, order.statusDesc)
    val summary = factoryOrderCardSummary(order)
    // Both callbacks are handed to factoryCenterCardClick, which decides how the tap is handled.
    // Callers that pass a new lambda on every recomposition also rebuild this remembered value
    // every time.
    val handleClick = remember(order, onOpenDetail, onConfirm) {
        { factoryCenterCardClick(order, onConfirm, onOpenDetail) }
    }
    // Modifier order matters here. clip runs before background, so the fill follows the large-card
    // shape. The clickable comes before padding, so the whole card, padding included, responds to
    // taps. The 162dp minimum height keeps cards with sparse content the same height.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 162.dp)
            .clip(AppShapes.largeCard)
            .background(CardBg)
            .noRippleClickable(handleClick)
            .padding(AppSpacing.medium),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the order number only the width the status text leaves over. A long
            // number is cut with an ellipsis instead of pushing the status off the row.
            Text(
                text = "订单编号: ${formatFactoryOrderNo(order.orderNo)}",
                modifier = Modifier
                    .weight(1f)
                    .padding(end = AppSpacing.small),
                style = AppTypography.hint,
                color = FactoryTextHint,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Text(
                text = statusText,
                style = AppTypography.body,
                color = GoldText,
                fontWeight = FontWeight.Medium,
                maxLines = 1
            )
        }
        Spacer(modifier = Modifier.height(AppSpacing.medium))
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 80.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A blank image URL becomes a null model, so no request is made and only the grey
            // background shows through the rounded clip.
            AsyncImage(
                model = order.productImage.ifBlank { null },
                contentDescription = null,
                modifier = Modifier
                    .size(80.dp)
                    .clip(AppShapes.image)
                    .background(ImgPlaceholder),
                contentScale = ContentScale.Crop
            )
            Spacer(modifier = Modifier.width(AppSpacing.medium))
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Weighting this column inside the weighted row lets the quantity keep its natural
                // width. The name and summary are then ellipsized to the remaining space.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.Start
                ) {
                    // A blank product name is shown as a dash, so the title line keeps its height.
                    Text(
                        text = order.productName.ifBlank { "—" },
                        style = AppTypography.sectionTitle,
                        fontWeight = FontWeight.Bold,
                        color = FactoryTextPrimary,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    Spacer(modifier = Modifier.height(AppSpacing.compact))
                    Text(
                        text = summary,
                        style = AppTypography.hint,
                        color = FactoryTextHint,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                Spacer(modifier = Modifier.width(AppSpacing.small))
                // Quantity is shown with an "X" prefix, so a quantity of 3 reads "X3".
                Text(text = "X${order.quantity}", style = AppTypography.hint, color = FactoryTextHint, maxLines = 1)
            }
        }
        Spacer(modifier = Modifier.height(AppSpacing.medium))
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 14.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The creation time gets one line and is ellipsized if the formatted string is too
            // long.
            Text(
                text = "下单时间: ${formatFactoryOrderTime(order.createTime)}",
                style = AppTypography.hint,
                color = FactoryTextHint,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

/**
 * Most colors alias the shared theme, so a theme change restyles the card.
 */
private val CardBg = AppColors.surface
private val GoldText = AppColors.textGold
/**
 * Only the image placeholder is a fixed literal color, not a theme color.
 */
private val ImgPlaceholder = Color(0xFFF5F5F5)
private val FactoryTextPrimary = AppColors.textPrimary
private val FactoryTextHint = AppColors.textHint
